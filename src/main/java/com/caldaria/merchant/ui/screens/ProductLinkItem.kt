/*
 * Acts as a lazy-list item for the product link selector. It passes the full product list, the
 * currently selected ids and a toggle handler that adds or removes ids in the same shared set.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product

internal class ProductLinkItem(
    private val products: List<Product>,
    private val selectedProducts: MutableState<Set<String>>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        ProductLinkSelector(
            products = products,
            selectedProductIds = selectedProducts.value,
            onToggle = ProductToggleHandler(selectedProducts)
        )
    }
}
