/*
 * Binds one product to an open-flow callback, so calling this passes that product on.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product

class OpenFlowAction(
    private val onOpenFlow: (Product) -> Unit,
    private val product: Product
) : () -> Unit {
    override fun invoke() = onOpenFlow(product)
}
