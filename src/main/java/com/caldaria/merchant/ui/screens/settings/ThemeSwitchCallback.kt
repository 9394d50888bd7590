/*
 * Adapts a Boolean switch callback into a theme mode change: true sends DARK and false sends
 * LIGHT.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.theme.ThemeMode

internal class ThemeSwitchCallback(
    private val onThemeModeChange: (ThemeMode) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(isDark: Boolean) {
        onThemeModeChange(if (isDark) ThemeMode.DARK else ThemeMode.LIGHT)
    }
}
