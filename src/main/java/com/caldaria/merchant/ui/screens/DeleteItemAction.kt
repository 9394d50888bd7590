/*
 * Forwards a delete request for its one bound order item to the supplied callback.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.OrderItem

private class DeleteItemAction(
    private val onDeleteItem: (OrderItem) -> Unit,
    private val item: OrderItem,
) : () -> Unit {
    override fun invoke() {
        onDeleteItem(item)
    }
}
