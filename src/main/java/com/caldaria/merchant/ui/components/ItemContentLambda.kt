/*
 * Renders one row of the product list by taking the product at index i and marking it selected
 * when its id equals the selected product's id. A click runs SelectProductAction, which fills the
 * shared states.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ItemContentLambda(
    items: List<com.caldaria.merchant.data.model.Product>,
    i: Int,
    selectedProduct: MutableState<com.caldaria.merchant.data.model.Product?>,
    price: MutableState<String>,
    quantity: MutableState<String>
) {
    // Throws if i is outside items; the lazy list only passes indices below its count.
    val product = items[i]

    ProductItem(
        product = product,
        isSelected = selectedProduct.value?.id == product.id,
        onClick = SelectProductAction(
            product = product,
            selectedProduct = selectedProduct,
            price = price,
            quantity = quantity
        )
    )
}
