/*
 * Click handler that makes product the selection, prefills price with its price as text and resets
 * quantity to "1", replacing whatever the user had typed.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

internal class SelectProductAction(
    private val product: com.caldaria.merchant.data.model.Product,
    private val selectedProduct: MutableState<com.caldaria.merchant.data.model.Product?>,
    private val price: MutableState<String>,
    private val quantity: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedProduct.value = product
        price.value = product.price.toString()
        quantity.value = "1"
    }
}
