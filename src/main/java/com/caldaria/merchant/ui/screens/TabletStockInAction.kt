/*
 * Binds one product to the stock-in callback, giving a no-argument click handler.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product

private class TabletStockInAction(
    private val onStockIn: (Product) -> Unit,
    private val product: Product,
) : () -> Unit {
    override fun invoke() = onStockIn(product)
}
