/*
 * Fills a lazy grid with one product card for each filtered product. Each card shows its quantity
 * from the shared selectedProducts state, and its add action writes back to that state.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product

class ProductGridContent(
    private val filteredProducts: List<Product>,
    private val selectedProducts: MutableState<List<Triple<Product, Double, Int>>>,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        val products = filteredProducts
        val selected = selectedProducts

        // A null key keys items by position, so a card's remembered state stays with its slot when
        // the filter changes. A null span gives each card one cell.
        scope.items(
            count = products.size,
            key = null,
            span = null,
            contentType = GridContentTypeOf(LazyNullContentType, products)
        ) { index ->
            val product = products[index]
            val quantity = getProductQuantity(selected, product.id)
            ProductCardItemGrid(
                product = product,
                quantity = quantity,
                onAddToCart = { addProductToCart(selected, product) }
            )
        }
    }
}
