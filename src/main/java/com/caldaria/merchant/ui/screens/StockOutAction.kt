/*
 * Binds one product to the stock-out callback, so calling this passes that product on.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product

class StockOutAction(
    private val onStockOut: (Product) -> Unit,
    private val product: Product
) : () -> Unit {
    override fun invoke() = onStockOut(product)
}
