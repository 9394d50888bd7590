/*
 * Binds one product to the edit callback, giving a no-argument click handler.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product

private class TabletEditAction(
    private val onEdit: (Product) -> Unit,
    private val product: Product,
) : () -> Unit {
    override fun invoke() = onEdit(product)
}
