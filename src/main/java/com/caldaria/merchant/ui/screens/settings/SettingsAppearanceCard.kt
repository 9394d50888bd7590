/*
 * Renders the settings card that controls light or dark mode, following the system theme, the app
 * language and the brand accent gradient. Theme and brand values come in as parameters, and taps
 * go back out through onThemeModeChange and onBrandThemeChange, so the switch, check marks and
 * swatch rings change only after the caller passes the new values back in. Language works
 * differently: the card gets a LanguageManager from the context, observes its currentLanguage
 * flow, calls setLanguage itself and keeps a local flag that shows a restart hint. ThemeColorBlock
 * draws each brand swatch as a clickable gradient square with a selection border and check badge.
 */
package com.caldaria.merchant.ui.screens.settings

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.SettingsBrightness
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.ui.theme.BrandTheme
import com.caldaria.merchant.ui.theme.ThemeMode
import com.caldaria.merchant.utils.AppLanguage
import com.caldaria.merchant.utils.LanguageManager

/**
 * Settings appearance card:
 *   - dark-mode row with trailing Switch
 *   - follow-system option
 *   - language picker (Chinese / Uyghur / Mongolian / Kazakh)
 *   - brand theme color selector
 */
@Composable
fun MetaAetherAppearanceCard(
    isDarkTheme: Boolean,
    themeMode: ThemeMode,
    brandTheme: BrandTheme,
    onThemeModeChange: (ThemeMode) -> Unit,
    onBrandThemeChange: (BrandTheme) -> Unit,
    modifier: Modifier = Modifier
) {
    // Colors are read from AppTheme on each composition, so a brand or mode change the caller
    // applies restyles the card on the next recomposition.
    val colors = AppTheme.colors
    val context = LocalContext.current
    // The manager is looked up from the current context on every recomposition; only its
    // currentLanguage flow is observed, and setLanguage is the only other call made on it.
    val languageManager = LanguageManager.getInstance(context)
    // collectAsState makes every chip's highlight follow the manager's language, not a local
    // variable, so a language set elsewhere also moves the highlight here.
    val currentLanguage by languageManager.currentLanguage.collectAsState()
    // The flag is held with plain remember, so it lives only as long as this composition;
    // recreating the Activity discards it, and the hint disappears with it.
    var showLanguageChanged by remember { mutableStateOf(false) }

    // The border and the Surface shape both use a 24dp radius, so the outline follows the clipped
    // corners; changing one radius without the other would make them drift apart.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .border(
                width = 1.dp,
                color = colors.cardBorder,
                shape = RoundedCornerShape(24.dp)
            ),
        shape = RoundedCornerShape(24.dp),
        color = colors.cardBackground,
        tonalElevation = 1.dp,
        shadowElevation = 6.dp
    ) {
        // The dark-mode switch shows isDarkTheme, the resolved result, not themeMode, so in SYSTEM
        // mode it shows whatever the caller worked out. Flipping it sends DARK for on and LIGHT
        // for off, which always leaves SYSTEM mode. The follow-system row sends SYSTEM on every
        // tap, even when that mode is already active.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Dark mode switch row
            SettingsListRow(
                title = stringResource(R.string.settings_dark_mode),
                description = stringResource(if (isDarkTheme) R.string.settings_dark_on else R.string.settings_dark_off),
                imageVector = if (isDarkTheme) Icons.Default.DarkMode else Icons.Default.LightMode,
                iconResId = R.drawable.heji_settings_appearance,
                iconTint = if (isDarkTheme) Color(0xFFFFB74D) else Color(0xFFFFA000),
                iconBgColor = (if (isDarkTheme) Color(0xFFFFB74D) else Color(0xFFFFA000)).copy(alpha = 0.12f),
                trailing = {
                    Switch(
                        checked = isDarkTheme,
                        onCheckedChange = { onThemeModeChange(if (it) ThemeMode.DARK else ThemeMode.LIGHT) },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = colors.textOnPrimary,
                            checkedTrackColor = Color(0xFF3B82F6)
                        )
                    )
                }
            )

            // Follow system
            SettingsListRow(
                title = stringResource(R.string.settings_follow_system),
                description = stringResource(R.string.settings_follow_system_hint),
                imageVector = Icons.Default.SettingsBrightness,
                iconResId = R.drawable.heji_utility_sync,
                iconTint = if (themeMode == ThemeMode.SYSTEM) Color(0xFF0D9488) else colors.textSecondary,
                iconBgColor = if (themeMode == ThemeMode.SYSTEM) Color(0xFF0D9488).copy(alpha = 0.12f) else colors.surfaceBackground,
                onClick = { onThemeModeChange(ThemeMode.SYSTEM) },
                trailing = {
                    if (themeMode == ThemeMode.SYSTEM) {
                        // The check has no content description and appears only while themeMode is
                        // SYSTEM, in the same teal as that row's active icon tint, so it is the
                        // only visual sign that the mode is active.
                        Icon(Icons.Default.Check, null, tint = Color(0xFF0D9488), modifier = Modifier.size(18.dp))
                    }
                }
            )

            // Separates the two theme rows from the language block below; the same divider style
            // is reused before the brand section.
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = colors.divider)

            // Language row
            SettingsListRow(
                title = stringResource(R.string.settings_language),
                description = stringResource(R.string.settings_language_hint),
                imageVector = Icons.Default.Language,
                iconResId = R.drawable.heji_settings_feedback,
                iconTint = Color(0xFF42A5F5),
                iconBgColor = Color(0xFF42A5F5).copy(alpha = 0.12f)
            )

            // Language chips, two per row
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // 中文
                Surface(
                    onClick = {
                        if (currentLanguage != AppLanguage.CHINESE) {
                            // The guard means tapping the chip for the language already in effect
                            // does nothing, and the restart hint does not appear. For example,
                            // with CHINESE current, tapping 中文 is ignored, while tapping the
                            // Uyghur chip calls setLanguage(UYGHUR) and raises the hint.
                            languageManager.setLanguage(AppLanguage.CHINESE)
                            // The flag is set after setLanguage. The chip highlight itself changes
                            // through the collected flow, not through this flag.
                            showLanguageChanged = true
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    color = if (currentLanguage == AppLanguage.CHINESE)
                        colors.primary.copy(alpha = 0.12f) else colors.surfaceBackground
                ) {
                    // The Surface carries weight(1f) and the Column fills it, so the two chips in
                    // a row split the width equally regardless of label length.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp, horizontal = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        // The native-script name is drawn at 13sp here. Each chip sets its own
                        // size (16sp for Uyghur, 14sp for Mongolian, 13sp for Kazakh), so changing
                        // one does not affect the others.
                        Text(
                            "中文",
                            color = if (currentLanguage == AppLanguage.CHINESE) colors.primary else colors.textPrimary,
                            fontSize = 13.sp,
                            fontWeight = if (currentLanguage == AppLanguage.CHINESE) FontWeight.Bold else FontWeight.Medium
                        )
                        // The Latin-script label sits under the native name and uses primary at
                        // 0.8 alpha when selected, which keeps it slightly dimmer than the bold
                        // name above it.
                        Text(
                            "Zhongwen",
                            color = if (currentLanguage == AppLanguage.CHINESE) colors.primary.copy(alpha = 0.8f) else colors.textSecondary,
                            fontSize = 10.sp
                        )
                    }
                }

                // ئۇيغۇر
                Surface(
                    onClick = {
                        if (currentLanguage != AppLanguage.UYGHUR) {
                            // Same guard as the Chinese chip. Only a change away from UYGHUR
                            // reaches the manager and shows the hint.
                            languageManager.setLanguage(AppLanguage.UYGHUR)
                            showLanguageChanged = true
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    color = if (currentLanguage == AppLanguage.UYGHUR)
                        colors.primary.copy(alpha = 0.12f) else colors.surfaceBackground
                ) {
                    // Same padding and spacing as the other chips, so all four are the same height
                    // when the labels fit on one line.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp, horizontal = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        // This native label is the largest of the four at 16sp and is bold only
                        // while Uyghur is the current language.
                        Text(
                            "ئۇيغۇر",
                            color = if (currentLanguage == AppLanguage.UYGHUR) colors.primary else colors.textPrimary,
                            fontSize = 16.sp,
                            fontWeight = if (currentLanguage == AppLanguage.UYGHUR) FontWeight.Bold else FontWeight.Medium
                        )
                        Text(
                            "Uyghur",
                            color = if (currentLanguage == AppLanguage.UYGHUR) colors.primary.copy(alpha = 0.8f) else colors.textSecondary,
                            fontSize = 10.sp
                        )
                    }
                }
            }

            // Gap between the two chip rows. It matches the 8dp horizontal spacing between chips,
            // so the two-by-two grid has even gaps.
            Spacer(Modifier.height(8.dp))

            // The second row repeats the first row's layout, so its chips line up under the
            // Chinese and Uyghur chips.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // ᠮᠣᠩᠭᠣᠯ
                Surface(
                    onClick = {
                        if (currentLanguage != AppLanguage.MONGOLIAN) {
                            // Same guard: tapping the already-selected Mongolian chip neither
                            // calls the manager nor shows the hint.
                            languageManager.setLanguage(AppLanguage.MONGOLIAN)
                            showLanguageChanged = true
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    color = if (currentLanguage == AppLanguage.MONGOLIAN)
                        colors.primary.copy(alpha = 0.12f) else colors.surfaceBackground
                ) {
                    // Same layout as the other chips; only the label text, size and language value
                    // differ.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp, horizontal = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        // The Mongolian-script label uses 14sp and follows the same
                        // bold-when-selected rule.
                        Text(
                            "ᠮᠣᠩᠭᠣᠯ",
                            color = if (currentLanguage == AppLanguage.MONGOLIAN) colors.primary else colors.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = if (currentLanguage == AppLanguage.MONGOLIAN) FontWeight.Bold else FontWeight.Medium
                        )
                        Text(
                            "Mongolian",
                            color = if (currentLanguage == AppLanguage.MONGOLIAN) colors.primary.copy(alpha = 0.8f) else colors.textSecondary,
                            fontSize = 10.sp
                        )
                    }
                }

                // Қазақша
                Surface(
                    onClick = {
                        if (currentLanguage != AppLanguage.KAZAKH) {
                            // Same guard for Kazakh. Any real change in language sets the shared
                            // hint flag, whichever chip was tapped.
                            languageManager.setLanguage(AppLanguage.KAZAKH)
                            showLanguageChanged = true
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    color = if (currentLanguage == AppLanguage.KAZAKH)
                        colors.primary.copy(alpha = 0.12f) else colors.surfaceBackground
                ) {
                    // The last chip uses the same layout, which keeps the grid square with the
                    // chips above.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp, horizontal = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        // Shares the Chinese label's 13sp size.
                        Text(
                            "Қазақша",
                            color = if (currentLanguage == AppLanguage.KAZAKH) colors.primary else colors.textPrimary,
                            fontSize = 13.sp,
                            fontWeight = if (currentLanguage == AppLanguage.KAZAKH) FontWeight.Bold else FontWeight.Medium
                        )
                        Text(
                            "Kazakh",
                            color = if (currentLanguage == AppLanguage.KAZAKH) colors.primary.copy(alpha = 0.8f) else colors.textSecondary,
                            fontSize = 10.sp
                        )
                    }
                }
            }

            // Hint shown after the language was changed
            if (showLanguageChanged) {
                // The hint block is composed only after a language change in this composition, so
                // the card does not reserve space for it before then.
                Spacer(Modifier.height(8.dp))
                // The warning color at 10% alpha gives the hint a faint tinted background, while
                // the icon and text use the full warning color.
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = colors.warning.copy(alpha = 0.1f)
                ) {
                    // The 6dp spacing separates the icon, message and action, and centered
                    // vertical alignment keeps the icon and OK text level with a message that
                    // wraps to two lines.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The icon is decorative and has a null description; the message text next
                        // to it carries the meaning.
                        Icon(
                            Icons.Default.Info, null,
                            tint = colors.warning,
                            modifier = Modifier.size(14.dp)
                        )
                        // weight(1f) gives the message all the width the icon and OK text do not
                        // use, so OK stays at the end. maxLines = 2 cuts off any translation
                        // longer than two lines.
                        Text(
                            text = stringResource(R.string.settings_restart_hint),
                            color = colors.warning,
                            fontSize = 11.sp,
                            modifier = Modifier.weight(1f),
                            maxLines = 2
                        )
                        // Tapping OK recreates the Activity only when the context is itself an
                        // Activity. If the safe cast gives null, the tap does nothing. Recreating
                        // the Activity also clears the remembered flag, so the hint is gone
                        // afterwards.
                        Text(
                            text = stringResource(R.string.action_ok),
                            color = colors.warning,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.clickable { (context as? Activity)?.recreate() }
                        )
                    }
                }
            }

            // Separates the language block from the brand theme section.
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = colors.divider)

            // Brand theme / accent color selector
            Spacer(Modifier.height(4.dp))
            // Section heading, set in the secondary color with added letter spacing. The 4dp
            // horizontal padding lines it up with the chip rows.
            Text(
                text = stringResource(R.string.settings_brand_theme),
                color = colors.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.sp,
                modifier = Modifier.padding(horizontal = 4.dp)
            )
            // Gap between the heading and the first swatch row.
            Spacer(Modifier.height(12.dp))
            // Four 58dp swatches with 12dp gaps take 4 × 58 + 3 × 12 = 268dp, centered by the
            // arrangement. Narrower screens are not wrapped, because the Row has no scrolling or
            // flow.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top
            ) {
                // Each block is highlighted only when brandTheme equals its own value, so with any
                // of the eight listed themes exactly one swatch shows the ring and check. A tap
                // sends that value even when it is already selected.
                ThemeColorBlock(
                    gradientColors = listOf(Color(0xFF14B8A6), Color(0xFF0D9488)),
                    isSelected = brandTheme == BrandTheme.TEAL,
                    onClick = { onBrandThemeChange(BrandTheme.TEAL) },
                    modifier = Modifier.size(58.dp)
                )
                // The check badge takes its tint from the first gradient color, so the selected
                // violet swatch shows a 0xFFA18CD1 check.
                ThemeColorBlock(
                    gradientColors = listOf(Color(0xFFA18CD1), Color(0xFFFBC2EB)),
                    isSelected = brandTheme == BrandTheme.VIOLET,
                    onClick = { onBrandThemeChange(BrandTheme.VIOLET) },
                    modifier = Modifier.size(58.dp)
                )
                // The blue swatch runs from sky blue to indigo along the default diagonal of
                // linearGradient.
                ThemeColorBlock(
                    gradientColors = listOf(Color(0xFF38BDF8), Color(0xFF818CF8)),
                    isSelected = brandTheme == BrandTheme.BLUE,
                    onClick = { onBrandThemeChange(BrandTheme.BLUE) },
                    modifier = Modifier.size(58.dp)
                )
                // The orange swatch completes the first row of four. The row split is fixed here
                // and does not depend on the order of the BrandTheme enum.
                ThemeColorBlock(
                    gradientColors = listOf(Color(0xFFF97316), Color(0xFFF59E0B)),
                    isSelected = brandTheme == BrandTheme.ORANGE,
                    onClick = { onBrandThemeChange(BrandTheme.ORANGE) },
                    modifier = Modifier.size(58.dp)
                )
            }
            // Vertical gap between the two swatch rows, slightly smaller than the 12dp horizontal
            // gap.
            Spacer(Modifier.height(10.dp))
            // The second row uses the same arrangement as the first, so its four swatches sit
            // directly under the first four.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top
            ) {
                // Like the other swatches, the pink one reports through onBrandThemeChange and
                // takes its ring from the brandTheme the caller passes back.
                ThemeColorBlock(
                    gradientColors = listOf(Color(0xFFEC4899), Color(0xFFF472B6)),
                    isSelected = brandTheme == BrandTheme.PINK,
                    onClick = { onBrandThemeChange(BrandTheme.PINK) },
                    modifier = Modifier.size(58.dp)
                )
                // The green gradient runs from dark to light, the reverse of teal's light-to-dark
                // order in the first row. The first color, dark green, tints the check.
                ThemeColorBlock(
                    gradientColors = listOf(Color(0xFF059669), Color(0xFF34D399)),
                    isSelected = brandTheme == BrandTheme.GREEN,
                    onClick = { onBrandThemeChange(BrandTheme.GREEN) },
                    modifier = Modifier.size(58.dp)
                )
                // When selected, the red swatch's check is tinted 0xFFDC2626, the darker end of
                // its gradient.
                ThemeColorBlock(
                    gradientColors = listOf(Color(0xFFDC2626), Color(0xFFF87171)),
                    isSelected = brandTheme == BrandTheme.RED,
                    onClick = { onBrandThemeChange(BrandTheme.RED) },
                    modifier = Modifier.size(58.dp)
                )
                // The yellow swatch's check uses 0xFFFFC107 on a badge that is 0.9 alpha white, so
                // on this light gradient the check stands out less than on the darker swatches.
                ThemeColorBlock(
                    gradientColors = listOf(Color(0xFFFFC107), Color(0xFFFFD54F)),
                    isSelected = brandTheme == BrandTheme.YELLOW,
                    onClick = { onBrandThemeChange(BrandTheme.YELLOW) },
                    modifier = Modifier.size(58.dp)
                )
            }
        }
    }
}

/**
 * Draws one brand swatch: a square rounded tile filled with a linear gradient of gradientColors.
 * It calls onClick on tap. When selected, it adds a white border and a centered white badge
 * holding a check tinted with the first color.
 */
@Composable
private fun ThemeColorBlock(
    gradientColors: List<Color>,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    // The order of modifiers matters. aspectRatio keeps the tile square within the caller's size.
    // clip comes before background and clickable, so both the gradient and the ripple stay inside
    // the 14dp corners. The selection border is drawn on top of the gradient, using the same 14dp
    // shape.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.linearGradient(gradientColors))
            .then(
                if (isSelected)
                    Modifier.border(2.5.dp, Color.White, RoundedCornerShape(14.dp))
                else Modifier
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The badge is composed only for the selected swatch; unselected swatches show just the
        // gradient.
        if (isSelected) {
            // A 24dp circle of 90% white that makes the 16dp check readable over any gradient.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .background(
                        color = Color.White.copy(alpha = 0.9f),
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // gradientColors[0] needs a list with at least one color, and each caller here
                // passes exactly two. The check has no content description, so only the visual
                // ring and badge mark the selection.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    tint = gradientColors[0],
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    }
}
