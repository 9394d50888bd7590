/*
 * The placeholder content for the product search field: it shows the localized search hint in the
 * theme's tertiary text colour, wrapped as a composable lambda object.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

private class SearchFieldPlaceholder(private val colors: AppColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() = Text(
        stringResource(R.string.product_search_hint),
        color = colors.textTertiary
    )
}
