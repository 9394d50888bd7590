/*
 * Turns onDeleteItem into a no-argument action that passes the captured item's productId.
 */
package com.caldaria.merchant.ui.screens.delivery.components

import com.caldaria.merchant.data.model.OrderItem

internal class OrderItemDelete(
    private val onDeleteItem: (String) -> Unit,
    private val item: OrderItem,
) : () -> Unit {
    override fun invoke() {
        onDeleteItem(item.productId)
    }
}
