/*
 * Renders the add-product growth cycle hint in the tertiary text color, which sets it apart from
 * labels drawn in the secondary color.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

/**
 * 生长周期提示文字
 */
@Composable
fun GrowthHintText(colors: AppColors) {
    Text(
        text = stringResource(R.string.add_product_growth_hint),
        color = colors.textTertiary
    )
}
