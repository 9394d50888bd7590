/*
 * Passes a theme mode picked in settings on to the shared ThemeManager; instances can be used
 * wherever a (ThemeMode) -> Unit callback is expected.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.theme.ThemeManager
import com.caldaria.merchant.ui.theme.ThemeMode

internal class ThemeModeSelectionHandler(
    private val themeManager: ThemeManager
) : (ThemeMode) -> Unit {
    override fun invoke(mode: ThemeMode) {
        themeManager.setThemeMode(mode)
    }
}
