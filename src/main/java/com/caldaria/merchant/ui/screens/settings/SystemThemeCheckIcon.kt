/*
 * Draws a check mark only when the theme mode captured at construction is SYSTEM, and draws
 * nothing otherwise.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.ui.theme.ThemeMode

internal class SystemThemeCheckIcon(
    private val themeMode: ThemeMode
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // themeMode is a plain value, not State, so the result changes only when a new instance is
        // built with a different mode.
        if (themeMode == ThemeMode.SYSTEM) {
            // The tint is a fixed color literal, so it does not follow AppColors.
            Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(0xFF0D9488))        }
    }
}
