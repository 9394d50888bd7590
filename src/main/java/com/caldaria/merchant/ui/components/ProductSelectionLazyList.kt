/*
 * Builds the content of a lazy list of products. When the filtered list is empty, it shows a
 * single "No products found" row. Otherwise it adds one row per product, drawn by
 * ItemContentLambda. The selection, price and quantity states go to every row, so clicking any row
 * can update them.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState

internal class ProductSelectionLazyList(
    private val filteredProducts: List<com.caldaria.merchant.data.model.Product>,
    private val selectedProduct: MutableState<com.caldaria.merchant.data.model.Product?>,
    private val price: MutableState<String>,
    private val quantity: MutableState<String>
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        if (filteredProducts.isEmpty()) {
            // Empty state when no product matches the current filter
            listScope.item {
                Text(text = "No products found")
            }
        } else {
            listScope.items(
                count = filteredProducts.size,
                key = null,
                contentType = ItemContentTypeLambda(NullContentTypeLambda, filteredProducts),
                itemContent = { index ->
                    ItemContentLambda(filteredProducts, index, selectedProduct, price, quantity)
                }
            )
        }
    }
}
