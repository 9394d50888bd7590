/*
 * Renders the spec label in the secondary text color at a fixed 12sp.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

/**
 * 规格文字标签
 */
@Composable
fun SpecLabel(colors: AppColors) {
    // maxLines = 1 keeps the label on one line, so longer text is cut off instead of wrapping.
    Text(
        text = stringResource(R.string.product_spec_label),
        color = colors.textSecondary,
        fontSize = 12.sp,
        maxLines = 1
    )
}
