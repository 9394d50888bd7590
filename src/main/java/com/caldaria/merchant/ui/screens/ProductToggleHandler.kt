/*
 * Toggles whether a product's id is in the shared selection set.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product

internal class ProductToggleHandler(
    private val selectedProducts: MutableState<Set<String>>
) : (Product) -> Unit {
    override fun invoke(product: Product) {
        // With the set {a, b}, toggling b gives {a} and toggling c gives {a, b, c}. A new set is
        // assigned, so the state registers the change.
        selectedProducts.value = if (selectedProducts.value.contains(product.id)) selectedProducts.value - product.id else selectedProducts.value + product.id
    }
}
