/*
 * A no-argument callback that sets ThemeManager's brand theme to BrandTheme.TEAL each time it is
 * invoked.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.ui.theme.BrandTheme
import com.caldaria.merchant.ui.theme.ThemeManager

internal class SetTealBrandAction(
    private val themeManager: ThemeManager
) : () -> Unit {
    override fun invoke() {
        themeManager.setBrandTheme(BrandTheme.TEAL)
    }
}
