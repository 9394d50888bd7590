/*
 * Click handler for one category item: it stores its option as the selection, then clears the
 * expanded flag so the menu closes.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.ProductCategory

internal class CategoryOptionSelect(
    private val option: ProductCategory,
    private val categoryState: MutableState<ProductCategory>,
    private val categoryExpandedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        categoryState.value = option
        categoryExpandedState.value = false
    }
}
