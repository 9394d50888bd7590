/*
 * Renders the add-product temperature field label from a string resource in the secondary text
 * color, matching the other field labels.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

/**
 * 温度文字标签
 */
@Composable
fun TemperatureLabel(colors: AppColors) {
    Text(
        text = stringResource(R.string.add_product_temperature),
        color = colors.textSecondary
    )
}
