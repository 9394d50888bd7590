/*
 * Exposes the current theme colors and brand theme from composition locals, so they can only be
 * read inside composable code.
 */
package com.caldaria.merchant.ui.theme

import androidx.compose.runtime.Composable

object AppTheme {

    val colors: AppColors
        @Composable
        get() = LocalAppColors.current

    val brandTheme: BrandTheme
        @Composable
        get() = LocalBrandTheme.current
}
