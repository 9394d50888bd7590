/*
 * Renders the add-product growth cycle label from a string resource, so it follows the app's
 * locale, in the secondary text color.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

/**
 * 生长周期文字标签
 */
@Composable
fun GrowthCycleLabel(colors: AppColors) {
    Text(
        text = stringResource(R.string.add_product_growth_cycle),
        color = colors.textSecondary
    )
}
