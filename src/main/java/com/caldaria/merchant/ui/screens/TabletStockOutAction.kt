/*
 * Binds one product to the stock-out callback, giving a no-argument click handler.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product

private class TabletStockOutAction(
    private val onStockOut: (Product) -> Unit,
    private val product: Product,
) : () -> Unit {
    override fun invoke() = onStockOut(product)
}
