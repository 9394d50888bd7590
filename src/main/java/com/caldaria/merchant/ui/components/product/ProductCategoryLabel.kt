/*
 * Shows the product category field's caption as a single small line in the theme's secondary text
 * color.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

/**
 * تسمية حقل فئة المنتج.
 */
@Composable
fun ProductCategoryLabel(colors: AppColors) {
    // Resolved through Compose stringResource and capped at one line, so long translations never
    // wrap.
    Text(
        text = stringResource(R.string.product_category_label),
        color = colors.textSecondary,
        fontSize = 12.sp,
        maxLines = 1
    )
}
