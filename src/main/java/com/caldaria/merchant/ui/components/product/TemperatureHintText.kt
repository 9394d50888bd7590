/*
 * Renders the add-product temperature hint from a string resource in the tertiary text color,
 * styled like the other hint texts.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

/**
 * 温度提示文字
 */
@Composable
fun TemperatureHintText(colors: AppColors) {
    Text(
        text = stringResource(R.string.add_product_temperature_hint),
        color = colors.textTertiary
    )
}
