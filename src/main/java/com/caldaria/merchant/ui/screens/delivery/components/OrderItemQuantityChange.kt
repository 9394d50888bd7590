/*
 * Turns an optional (productId, quantity) callback into a quantity-only handler for the captured
 * item; if the callback is null, invoking it does nothing.
 */
package com.caldaria.merchant.ui.screens.delivery.components

import com.caldaria.merchant.data.model.OrderItem

internal class OrderItemQuantityChange(
    private val onItemQuantityChange: ((String, Int) -> Unit)?,
    private val item: OrderItem,
) : (Int) -> Unit {
    override fun invoke(newQuantity: Int) {
        onItemQuantityChange?.let { it(item.productId, newQuantity) }
    }
}
