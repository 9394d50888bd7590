/*
 * Wraps a click callback: each call prints the order's id to standard output, then forwards the
 * click.
 */
package com.caldaria.merchant.ui.components

import com.caldaria.merchant.data.model.Order

private class OrderListItemClickAction(
    private val order: Order,
    private val onClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        println("OrderListItem: 点击了订单 ${order.id}")
        onClick()
    }
}
