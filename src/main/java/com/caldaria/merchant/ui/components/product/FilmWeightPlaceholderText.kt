/*
 * Renders placeholder text for the film weight field in the theme's tertiary text color.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.ui.theme.AppColors

/**
 * 整卷重量占位符文字
 * 工具类商品显示整卷重量占位文本，其他类显示 optional 文本
 *
 * @param currentCategory 当前商品类别
 */
@Composable
fun FilmWeightPlaceholderText(
    currentCategory: ProductCategory,
    colors: AppColors
) {
    // Only ProductCategory.TOOL gets the film weight placeholder string; every other category
    // falls back to the optional string.
    Text(
        text = stringResource(
            if (currentCategory == ProductCategory.TOOL) R.string.product_film_weight_placeholder else R.string.optional
        ),
        color = colors.textTertiary
    )
}
