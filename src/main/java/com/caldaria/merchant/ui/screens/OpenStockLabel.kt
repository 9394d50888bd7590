/*
 * Supplies the content of the open-stock TextButton on the expiry card: a single Text with the
 * localized label, tinted with the theme's primary color.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

@Composable
internal fun RowScope.OpenStockLabel(colors: AppColors) {
    Text(
        stringResource(R.string.expiry_open_product_stock),
        color = colors.primary
    )
}
