/*
 * Serves as a (Product) -> Unit callback that adds a product's id to the selected set or removes
 * it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product

/**
 * 切换商品选中状态：已选中则移除，否则加入。
 */
internal class ProductSelectionToggle(
    val selectedProducts: MutableState<Set<String>>
) : (Product) -> Unit {
    override fun invoke(product: Product) {
        // A new set is built on every call, so toggling id a on {a, b} yields {b}.
        selectedProducts.value = if (selectedProducts.value.contains(product.id)) selectedProducts.value - product.id
        else selectedProducts.value + product.id
    }
}
