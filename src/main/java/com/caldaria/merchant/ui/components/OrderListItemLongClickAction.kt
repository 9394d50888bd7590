/*
 * Wraps a long-press callback: each call prints the order's id to standard output, then forwards
 * the long press.
 */
package com.caldaria.merchant.ui.components

import com.caldaria.merchant.data.model.Order

private class OrderListItemLongClickAction(
    private val order: Order,
    private val onLongClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        println("OrderListItem: 长按了订单 ${order.id}")
        onLongClick()
    }
}
