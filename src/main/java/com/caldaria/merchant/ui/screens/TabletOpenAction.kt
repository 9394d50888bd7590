/*
 * Binds one product to the open callback, giving a no-argument click handler.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product

private class TabletOpenAction(
    private val onOpen: (Product) -> Unit,
    private val product: Product,
) : () -> Unit {
    override fun invoke() = onOpen(product)
}
