/*
 * Binds a product to the onOpenFlow callback as a no-argument function that passes that same
 * product to the callback when invoked.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product

private class OpenProductAction(
    private val onOpenFlow: (Product) -> Unit,
    private val product: Product
) : () -> Unit {
    override fun invoke() {
        onOpenFlow(product)
    }
}
