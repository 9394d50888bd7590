/*
 * Binds an item's productId into a two-argument quantity callback, leaving a one-argument handler
 * that forwards each new quantity.
 */
package com.caldaria.merchant.ui.screens.delivery

import com.caldaria.merchant.data.model.OrderItem

private class BatchItemQuantityChange(
    private val onItemQuantityChange: (String, Int) -> Unit,
    private val item: OrderItem,
) : (Int) -> Unit {
    override fun invoke(qty: Int) {
        onItemQuantityChange(item.productId, qty)
    }
}
