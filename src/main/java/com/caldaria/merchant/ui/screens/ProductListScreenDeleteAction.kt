/*
 * Binds one product to the screen's loading flag and product list. Calling it passes all three to
 * deleteProduct.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product

internal class ProductListScreenDeleteAction(
    private val product: Product,
    private val isLoading: MutableState<Boolean>,
    private val products: MutableState<List<Product>>
) : () -> Unit {
    override fun invoke() = deleteProduct(isLoading, products, product)
}
