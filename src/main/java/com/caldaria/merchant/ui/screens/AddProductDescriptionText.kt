/*
 * Shows the localized product-description prompt as a Compose Text drawn in the theme's tertiary
 * text color.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

@Composable
internal fun AddProductDescriptionText(colors: AppColors) {
    androidx.compose.material3.Text(
        text = stringResource(R.string.enter_product_description),
        color = colors.textTertiary
    )
}
