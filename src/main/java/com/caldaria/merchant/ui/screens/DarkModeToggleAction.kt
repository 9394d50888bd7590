/*
 * Maps a switch's Boolean to a theme mode: true selects ThemeMode.DARK and false ThemeMode.LIGHT,
 * passed to ThemeManager.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.ui.theme.ThemeManager
import com.caldaria.merchant.ui.theme.ThemeMode

internal class DarkModeToggleAction(
    private val themeManager: ThemeManager
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        themeManager.setThemeMode(if (enabled) ThemeMode.DARK else ThemeMode.LIGHT)
    }
}
