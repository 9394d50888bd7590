/*
 * Renders the kilogram unit label in the secondary text color.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

/**
 * "公斤"单位标签
 */
@Composable
fun UnitKgLabel(colors: AppColors) {
    // The bold weight sets the unit apart, and it is the only bold text among these labels.
    Text(
        text = stringResource(R.string.unit_kg),
        color = colors.textSecondary,
        fontWeight = FontWeight.Bold
    )
}
