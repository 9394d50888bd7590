/*
 * Sets the brand theme to violet each time it is invoked, as a no-argument click action.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.ui.theme.BrandTheme
import com.caldaria.merchant.ui.theme.ThemeManager

private class VioletBrandAction(
    private val themeManager: ThemeManager
) : () -> Unit {
    override fun invoke() {
        themeManager.setBrandTheme(BrandTheme.VIOLET)
    }
}
