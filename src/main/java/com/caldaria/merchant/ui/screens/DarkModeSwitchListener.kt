/*
 * Turns a dark-mode switch value into a theme mode: true sets DARK and false sets LIGHT, so this
 * listener never selects SYSTEM.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.ui.theme.ThemeManager
import com.caldaria.merchant.ui.theme.ThemeMode

private class DarkModeSwitchListener(
    private val themeManager: ThemeManager
) : (Boolean) -> Unit {
    override fun invoke(newThemeMode: Boolean) {
        themeManager.setThemeMode(if (newThemeMode) ThemeMode.DARK else ThemeMode.LIGHT)
    }

}
