/*
 * Fills a lazy list with one row per filtered product, each drawn by
 * CreateOrderDialogItemsContent. That builder is given the filtered list and the shared selection
 * state.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product

private class CreateOrderDialogItems(
    private val filteredProducts: List<Product>,
    private val selectedProducts: MutableState<List<Triple<Product, Double, Int>>>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // No key is passed, so rows are tracked by position, and refiltering can shift which row
        // holds which state.
        lazyColumn.items(
            items = filteredProducts,
            itemContent = CreateOrderDialogItemsContent(filteredProducts, selectedProducts)
        )
    }
}
