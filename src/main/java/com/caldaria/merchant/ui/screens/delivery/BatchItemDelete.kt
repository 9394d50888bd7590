/*
 * Turns a delete callback keyed by product id into a no-argument action that passes the bound
 * item's productId.
 */
package com.caldaria.merchant.ui.screens.delivery

import com.caldaria.merchant.data.model.OrderItem

private class BatchItemDelete(
    private val onDeleteItem: (String) -> Unit,
    private val item: OrderItem,
) : () -> Unit {
    override fun invoke() {
        onDeleteItem(item.productId)
    }
}
