/*
 * Renders the unit weight label from a string resource in the secondary text color, with default
 * size and weight, unlike SpecLabel or UnitKgLabel.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

/**
 * 单位重量标签文字
 */
@Composable
fun UnitWeightLabel(colors: AppColors) {
    Text(
        text = stringResource(R.string.product_unit_weight_label),
        color = colors.textSecondary
    )
}
