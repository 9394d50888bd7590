/*
 * Passes a brand theme picked in settings on to the shared ThemeManager; instances can be used
 * wherever a (BrandTheme) -> Unit callback is expected.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.theme.BrandTheme
import com.caldaria.merchant.ui.theme.ThemeManager

internal class BrandThemeSelectionHandler(
    private val themeManager: ThemeManager
) : (BrandTheme) -> Unit {
    override fun invoke(theme: BrandTheme) {
        themeManager.setBrandTheme(theme)
    }
}
