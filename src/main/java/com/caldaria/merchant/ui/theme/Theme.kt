/*
 * Builds the app's Material theme from fixed color schemes and the state held by ThemeManager.
 * CaldaRiaTheme reads the theme mode and brand theme from ThemeManager and resolves one dark flag.
 * It picks a base ColorScheme by flag priority, then overwrites its main roles with the brand
 * palette. The same dark flag and palette are published through composition locals and used to
 * style the status and navigation bars, so every screen gets one consistent answer. Because the
 * flows are collected as state, changing the mode or brand in ThemeManager recomposes everything
 * under this theme.
 */
package com.caldaria.merchant.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// iOS 风格色彩定义
val iOSBlue = Color(0xFF007AFF)                          // iOS 系统蓝色
val iOSLightBlue = Color(0xFF5AC8FA)                     // iOS 浅蓝色
val iOSGreen = Color(0xFF34C759)                         // iOS 系统绿色
val iOSIndigo = Color(0xFF5856D6)                        // iOS 靛蓝色
val iOSGray = Color(0xFF8E8E93)                          // iOS 系统灰色
val iOSLightGray = Color(0xFFE5E5EA)                     // iOS 浅灰色
val iOSLightBackground = Color(0xFFF2F2F7)               // iOS 浅色背景
val iOSSystemBackground = Color(0xFFFFFFFF)              // iOS 白色背景
val iOSSecondarySystemBackground = Color(0xFFF2F2F7)     // iOS 二级系统背景
val iOSTertiarySystemBackground = Color(0xFFFFFFFF)      // iOS 三级系统背景
val iOSGroupedBackground = Color(0xFFF2F2F7)             // iOS 分组背景
val iOSSecondaryGroupedBackground = Color(0xFFFFFFFF)    // iOS 二级分组背景

// AppBlue alias for iOSBlue
val AppBlue = iOSBlue

// IOS 风格色彩方案
private val IosDarkColorScheme = darkColorScheme(
    primary = iOSBlue,
    onPrimary = Color.White,
    secondary = iOSLightBlue,
    tertiary = iOSGreen,
    background = Color(0xFF1C1C1E),
    onBackground = Color.White,
    surface = Color(0xFF2C2C2E),
    onSurface = Color.White
)

/**
 * Unlike its dark counterpart, this scheme also sets surfaceVariant and onSurfaceVariant, and
 * those survive because the brand override below does not replace them.
 */
private val IosLightColorScheme = lightColorScheme(
    primary = iOSBlue,
    onPrimary = Color.White,
    secondary = iOSLightBlue,
    tertiary = iOSGreen,
    background = iOSLightBackground,
    onBackground = Color.Black,
    surface = iOSSystemBackground,
    onSurface = Color.Black,
    surfaceVariant = iOSSecondarySystemBackground,
    onSurfaceVariant = Color(0xFF3C3C43).copy(alpha = 0.6f)
)

// 默认色彩方案 (Material Design)
private val DarkColorScheme = darkColorScheme(
    primary = iOSBlue,
    onPrimary = Color.White,
    secondary = Color(0xFFFFB300),
    onSecondary = Color.Black,
    tertiary = Color(0xFF4CAF50),
    onTertiary = Color.White,
    background = Color(0xFF121212),
    onBackground = Color.White,
    surface = Color(0xFF1E1E1E),
    onSurface = Color.White
)

private val LightColorScheme = lightColorScheme(
    primary = iOSBlue,
    onPrimary = Color.White,
    secondary = Color(0xFFFFB300),
    onSecondary = Color.Black,
    tertiary = Color(0xFF4CAF50),
    onTertiary = Color.White,
    background = Color.White,
    onBackground = Color.Black,
    surface = Color.White,
    onSurface = Color.Black
)

// 批发行业专属色板（绿色主题）
val JinXiaoGreen = Color(0xFF2E7D32)  // 主品牌色

/**
 * Chosen when useGreenBrand is set; only its secondary, tertiary and their on-colors reach
 * MaterialTheme, since primary, background and surface are replaced by the brand palette.
 */
private val JinXiaoLightColors = lightColorScheme(
    primary = JinXiaoGreen,
    onPrimary = Color.White,
    secondary = Color(0xFF4CAF50),
    onSecondary = Color.White,
    tertiary = Color(0xFF8BC34A),
    onTertiary = Color.Black,
    background = Color(0xFFF5F5F5),
    onBackground = Color(0xFF121212),
    surface = Color.White,
    onSurface = Color(0xFF121212)
)

private val JinXiaoDarkColors = darkColorScheme(
    primary = JinXiaoGreen,
    onPrimary = Color.White,
    secondary = Color(0xFF4CAF50),
    onSecondary = Color.White,
    tertiary = Color(0xFF8BC34A),
    onTertiary = Color.Black,
    background = Color(0xFF121212),
    onBackground = Color.White,
    surface = Color(0xFF242424),
    onSurface = Color.White
)

/**
 * Wrap screen content in this so MaterialTheme and the locals below are available; darkTheme null
 * means follow ThemeManager's mode, while true or false overrides it.
 */
@Composable
fun CaldaRiaTheme(
    darkTheme: Boolean? = null,
    // 动态颜色（Android 12 及以上生效，优先于其他配色）
    dynamicColor: Boolean = false,
    // iOS 风格
    useIosStyle: Boolean = true,
    // 行业绿色主题
    useGreenBrand: Boolean = false,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // The same instance is handed down through LocalThemeManager, so callers can change mode or
    // brand and this function recomposes.
    val themeManager = ThemeManager.getInstance(context)
    val currentThemeMode by themeManager.themeMode.collectAsState()
    val currentIsDarkMode by themeManager.isDarkMode.collectAsState()
    val currentBrandTheme by themeManager.brandTheme.collectAsState()
    // Read on every composition so SYSTEM mode tracks the device setting.
    val isSystemDark = isSystemInDarkTheme()

    // 优先级逻辑：
    // 1. 如果 darkTheme 参数被显式指定且非 null，直接使用它
    // 2. 否则，根据 themeMode 确定 isDarkMode 值
    val isDarkMode = darkTheme ?: when (currentThemeMode) {
        // Example: darkTheme null, mode SYSTEM, device in dark mode gives isDarkMode true; passing
        // darkTheme false with mode DARK still gives light.
        ThemeMode.SYSTEM -> isSystemDark
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }

    // First matching flag wins: dynamicColor on Android 12+ beats useGreenBrand, which beats
    // useIosStyle. With the defaults (dynamic off, green off, iOS on) the iOS scheme is used, and
    // below Android 12 dynamicColor true just falls through to the next flag.
    val colorScheme = when {
        // 动态配色（Android 12 及以上）
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // Wallpaper-based scheme from the system, which needs the context and API 31.
            if (isDarkMode) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        // 行业绿色主题
        useGreenBrand -> {
            if (isDarkMode) JinXiaoDarkColors else JinXiaoLightColors
        }
        // iOS 风格
        useIosStyle -> {
            if (isDarkMode) IosDarkColorScheme else IosLightColorScheme
        }
        // 默认配色
        else -> {
            // Whichever branch is taken, primary, onPrimary, background, onBackground, surface,
            // onSurface and surfaceTint are replaced afterwards by the brand palette, so the base
            // scheme only decides the remaining roles.
            if (isDarkMode) DarkColorScheme else LightColorScheme
        }
    }

    // 根据品牌主题选择色板
    val appColors = when (currentBrandTheme) {
        // This when has no else branch, so a new BrandTheme value needs its own light and dark
        // palette pair here; the pair is picked by the same isDarkMode as the base scheme.
        BrandTheme.TEAL -> if (isDarkMode) TealDarkAppColors else TealLightAppColors
        BrandTheme.VIOLET -> if (isDarkMode) VioletDarkAppColors else VioletLightAppColors
        BrandTheme.BLUE -> if (isDarkMode) BlueDarkAppColors else BlueLightAppColors
        BrandTheme.ORANGE -> if (isDarkMode) OrangeDarkAppColors else OrangeLightAppColors
        BrandTheme.PINK -> if (isDarkMode) PinkDarkAppColors else PinkLightAppColors
        BrandTheme.GREEN -> if (isDarkMode) GreenDarkAppColors else GreenLightAppColors
        BrandTheme.RED -> if (isDarkMode) RedDarkAppColors else RedLightAppColors
        BrandTheme.YELLOW -> if (isDarkMode) YellowDarkAppColors else YellowLightAppColors
    }

    // 用品牌色板覆盖 ColorScheme 中的主要颜色
    val finalColorScheme = colorScheme.copy(
        primary = appColors.primary,
        onPrimary = appColors.textOnPrimary,
        background = appColors.pageBackground,
        onBackground = appColors.textPrimary,
        surface = appColors.cardBackground,
        onSurface = appColors.textPrimary,
        surfaceTint = appColors.primary
    )

    // Window styling is skipped in edit mode, where there is no Activity window to change.
    val view = LocalView.current
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bars are restyled whenever
        // isDarkMode, useIosStyle or the palette changes.
        SideEffect {
            val window = (view.context as Activity).window
            // A transparent status bar lets content draw behind it, and the icon tint then comes
            // from isAppearanceLightStatusBars, which gives dark icons when the theme is light.
            window.statusBarColor = Color.Transparent.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                isAppearanceLightStatusBars = !isDarkMode
            }
            // API 29 及以上关闭状态栏对比度强制
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                 // Without this, the system may add a contrast scrim behind the transparent status
                 // bar on API 29+.
                 window.isStatusBarContrastEnforced = false
            }
            // 设置底部导航条颜色
            window.navigationBarColor = if (useIosStyle) {
                // useIosStyle defaults to true, so even when useGreenBrand picked the green scheme
                // the bar stays translucent, for example white at 30% alpha in light mode; only
                // with useIosStyle false does it take the brand primary.
                if (isDarkMode) Color.Black.copy(alpha = 0.2f).toArgb() else Color.White.copy(alpha = 0.3f).toArgb()
            } else {
                finalColorScheme.primary.toArgb()
            }
            WindowCompat.getInsetsController(window, view).apply {
                // Navigation bar icons follow the same rule as the status bar, with light
                // appearance (dark icons) whenever the theme is not dark.
                isAppearanceLightNavigationBars = !isDarkMode
            }
        }
    }

    // LocalIsDarkTheme carries the resolved flag, including any darkTheme override, not the raw
    // ThemeManager value.
    CompositionLocalProvider(
        LocalThemeManager provides themeManager,
        LocalIsDarkTheme provides isDarkMode,
        LocalAppColors provides appColors,
        LocalBrandTheme provides currentBrandTheme
    ) {
        // Typography is fixed, and only the color scheme varies with mode and brand.
        MaterialTheme(
            colorScheme = finalColorScheme,
            typography = Typography,
            content = content
        )
    }
}
