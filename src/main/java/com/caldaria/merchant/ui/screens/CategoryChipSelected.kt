/*
 * Category filter callback that writes the chosen category, or null, into shared Compose state so
 * its readers recompose.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.ProductCategory

/**
 * 分类筛选回调 — 更新选中分类
 */
private class CategoryChipSelected(
    private val selectedCategory: MutableState<ProductCategory?>
) : (ProductCategory?) -> Unit {
    override fun invoke(category: ProductCategory?) {
        // Null is stored just like any category.
        selectedCategory.value = category
    }
}
