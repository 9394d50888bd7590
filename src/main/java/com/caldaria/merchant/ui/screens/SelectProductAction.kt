/*
 * Binds one product to the selection callback so a parameterless handler can select it.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product

internal class SelectProductAction(
    private val onSelect: (Product) -> Unit,
    private val product: Product
) : () -> Unit {

    override fun invoke() {
        onSelect(product)
    }
}
