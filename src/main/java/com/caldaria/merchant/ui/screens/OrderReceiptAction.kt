/*
 * Opens the receipt viewer with the order re-fetched from OrderRepository by id, not the captured
 * instance.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository

internal class OrderReceiptAction(
    private val order: Order,
    private val selectedOrderForReceipt: MutableState<Order?>,
    private val showReceiptViewer: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A null lookup leaves both states unchanged, so no viewer opens.
        val freshOrder = OrderRepository.getOrderById(order.id) ?: return
        selectedOrderForReceipt.value = freshOrder
        showReceiptViewer.value = true
    }
}
