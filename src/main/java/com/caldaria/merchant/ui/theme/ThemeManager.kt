/*
 * Holds the app's theme mode and brand colour as StateFlows, read from shared preferences when the
 * single instance is created. Each setter updates its flows first and then persists with apply.
 * The mode setter also keeps isDarkMode in step with the mode, and isDarkMode is true only for
 * DARK. Composition locals expose the manager and the resolved dark choice to the UI.
 */
package com.caldaria.merchant.ui.theme

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps the theme mode and the brand colours chosen in settings, stored in shared preferences.
 */
class ThemeManager private constructor(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The stored name is matched against the enum names; a missing or unknown value falls back to
     * SYSTEM.
     */
    private val _themeMode = MutableStateFlow(
        ThemeMode.entries.firstOrNull { it.name == prefs.getString(KEY_THEME_MODE, null) } ?: ThemeMode.SYSTEM
    )
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    /**
     * True only when dark is chosen outright; SYSTEM is resolved where the theme is drawn.
     */
    private val _isDarkMode = MutableStateFlow(_themeMode.value == ThemeMode.DARK)
    val isDarkMode: StateFlow<Boolean> = _isDarkMode.asStateFlow()

    /**
     * Same lookup; a missing or unknown name falls back to VIOLET.
     */
    private val _brandTheme = MutableStateFlow(
        BrandTheme.entries.firstOrNull { it.name == prefs.getString(KEY_BRAND_THEME, null) } ?: BrandTheme.VIOLET
    )
    val brandTheme: StateFlow<BrandTheme> = _brandTheme.asStateFlow()

    fun setThemeMode(mode: ThemeMode) {
        _themeMode.value = mode
        // Updated in the same call as the mode so both flows agree.
        _isDarkMode.value = mode == ThemeMode.DARK
        prefs.edit().putString(KEY_THEME_MODE, mode.name).apply()
    }

    fun setBrandTheme(theme: BrandTheme) {
        _brandTheme.value = theme
        prefs.edit().putString(KEY_BRAND_THEME, theme.name).apply()
    }

    companion object {
        private const val PREFS_NAME = "theme_preferences"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_BRAND_THEME = "brand_theme"

        @Volatile
        private var instance: ThemeManager? = null

        fun getInstance(context: Context): ThemeManager {
            // Double-checked locking: @Volatile makes the instance visible across threads, and the
            // lock prevents two instances. Only the application context is kept, never the
            // caller's.
            return instance ?: synchronized(this) {
                instance ?: ThemeManager(context.applicationContext).also { instance = it }
            }
        }
    }
}

/**
 * Defaults to null, so readers must handle composition where no manager is provided.
 */
val LocalThemeManager: ProvidableCompositionLocal<ThemeManager?> = staticCompositionLocalOf { null }

/**
 * The light or dark choice that CaldaRiaTheme resolved.
 */
val LocalIsDarkTheme: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

val localIsDarkTheme: ProvidableCompositionLocal<Boolean>
    @JvmName("getLocalIsDarkThemeLowercase")
    get() = LocalIsDarkTheme
