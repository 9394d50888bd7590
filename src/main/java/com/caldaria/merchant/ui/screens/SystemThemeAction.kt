/*
 * Sets the theme mode to follow the system each time it is invoked, whatever the current mode is.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.ui.theme.ThemeManager
import com.caldaria.merchant.ui.theme.ThemeMode

private class SystemThemeAction(
    private val themeManager: ThemeManager
) : () -> Unit {
    override fun invoke() {
        themeManager.setThemeMode(ThemeMode.SYSTEM)
    }

}
