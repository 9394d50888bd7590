/*
 * No-argument click handler that forwards ThemeMode.SYSTEM to the theme change callback it was
 * given.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.theme.ThemeMode

internal class SystemThemeSelectCallback(
    private val onThemeModeChange: (ThemeMode) -> Unit
) : () -> Unit {
    override fun invoke() {
        onThemeModeChange(ThemeMode.SYSTEM)
    }
}
