/*
 * Wraps a product link selector for a lazy-list item, with the product list fixed at construction
 * and the chosen set kept in state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product

private class ProductLinkSelectorItem(
    private val products: List<Product>,
    private val selectedProducts: MutableState<Set<String>>
) {
    @Composable
    fun LazyItemScope.Content() {
        ProductLinkSelector(
            products = products,
            selectedProducts = selectedProducts.value,
            onSelectedProductsChange = { selectedProducts.value = it }
        )
    }
}
