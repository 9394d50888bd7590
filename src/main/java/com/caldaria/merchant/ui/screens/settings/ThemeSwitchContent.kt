/*
 * Renders a switch whose checked state is isDarkTheme and reports each toggle as DARK or LIGHT
 * through ThemeSwitchCallback.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.ui.theme.ThemeMode

internal class ThemeSwitchContent(
    private val isDarkTheme: Boolean,
    private val onThemeModeChange: (ThemeMode) -> Unit,
    private val colors: AppColors
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember is keyed on onThemeModeChange, so one callback instance is kept across
        // recompositions and a new one is built only when the callback passed in changes.
        val calculatedLambdaParameter = remember(onThemeModeChange) {
            ThemeSwitchCallback(onThemeModeChange)
        }
        Switch(
            checked = isDarkTheme,
            onCheckedChange = calculatedLambdaParameter,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = Color(0xFF0D9488),
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = colors.textTertiary
            )
        )
    }
}
