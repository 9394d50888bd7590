/*
 * Binds one product to the stock-in callback, so calling this passes that product on.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product

class StockInAction(
    private val onStockIn: (Product) -> Unit,
    private val product: Product
) : () -> Unit {
    override fun invoke() = onStockIn(product)
}
