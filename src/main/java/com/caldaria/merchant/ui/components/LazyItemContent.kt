/*
 * Renders one product card in a lazy list. The card's add, remove and quantity-change callbacks
 * all edit the shared selectedProducts state, and the card shows the quantity stored there for
 * that product.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product

class LazyItemContent(
    private val items: List<Any?>,
    private val selectedProducts: MutableState<List<Triple<Product, Double, Int>>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // This cast requires every entry in items to be a Product, because any other value throws
        // ClassCastException while this item is composing.
        val product = items[index] as Product
        // The quantity is looked up by product id each time this item composes.
        val quantity = getProductQuantity(selectedProducts, product.id)
        ProductCardItemNew(
            product = product,
            quantity = quantity,
            onAddToCart = { addProductToCart(selectedProducts, product) },
            onRemoveFromCart = { removeProductFromCart(selectedProducts, product) },
            onQuantityChange = { newQty -> updateProductQuantity(selectedProducts, product, newQty) }
        )
    }
}
