/*
 * Adapts a theme-change callback into a no-argument function that passes BrandTheme.RED each time
 * it is invoked.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.theme.BrandTheme

internal class SelectRedBrandTheme(
    private val onBrandThemeChange: (BrandTheme) -> Unit,
) : () -> Unit {
    override fun invoke() = onBrandThemeChange(BrandTheme.RED)
}
