/*
 * Fills a lazy grid with one OrderListItem per filtered order and connects its gestures to shared
 * screen state. Selection is kept in selectedOrders as a set of order ids and is replaced with a
 * new set on each change. isMultiSelectMode decides whether a plain click toggles selection or
 * opens the receipt viewer. Edit and detail taps navigate with the id Base64 URL-encoded into the
 * route, so an id "a/b" travels as "YS9i" and its slash cannot split the path.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.grid.items

/**
 * 网格项内容
 */
internal class OrdersGridItems(
    private val filteredOrders: List<com.caldaria.merchant.data.model.Order>,
    private val receiptSequenceMap: Map<String, com.caldaria.merchant.utils.ReceiptSequenceInfo>,
    private val selectedOrders: androidx.compose.runtime.MutableState<Set<String>>,
    private val navController: androidx.navigation.NavController,
    private val isMultiSelectMode: androidx.compose.runtime.MutableState<Boolean>,
    private val context: android.content.Context,
    private val strMultiSelectEntered: String,
    private val selectedOrderForReceipt: androidx.compose.runtime.MutableState<com.caldaria.merchant.data.model.Order?>,
    private val showReceiptViewer: androidx.compose.runtime.MutableState<Boolean>
) : (androidx.compose.foundation.lazy.grid.LazyGridScope) -> Unit {
    override fun invoke(lazyVerticalGrid: androidx.compose.foundation.lazy.grid.LazyGridScope) {
        // Items are keyed by order id, so ids must be unique within filteredOrders; the key keeps
        // each item tied to its order when the list is filtered or reordered.
        lazyVerticalGrid.items(
            items = filteredOrders,
            key = { it.id }
        ) { order ->
            OrderListItem(
                order = order,
                receiptSequenceNumber = receiptSequenceMap[order.id],
                isSelected = selectedOrders.value.contains(order.id),
                onToggleSelection = { isCtrlPressed, isShiftPressed ->
                    if (isCtrlPressed) {
                        // Ctrl-click toggles this order without entering multi-select mode, and
                        // Ctrl with Shift also lands here. A copy is changed and reassigned so the
                        // state sees a new set.
                        val current = selectedOrders.value.toMutableSet()
                        if (current.contains(order.id)) {
                            current.remove(order.id)
                        } else {
                            current.add(order.id)
                        }
                        selectedOrders.value = current
                    } else if (!isShiftPressed) {
                        // A plain selection gesture enters multi-select mode and announces it only
                        // on first entry; a Shift-only gesture matches neither branch and changes
                        // nothing.
                        if (!isMultiSelectMode.value) {
                            isMultiSelectMode.value = true
                            com.caldaria.merchant.ui.utils.AccessibilityUtils.announce(
                                context,
                                strMultiSelectEntered
                            )
                        }
                        val current = selectedOrders.value.toMutableSet()
                        if (current.contains(order.id)) {
                            current.remove(order.id)
                        } else {
                            current.add(order.id)
                        }
                        selectedOrders.value = current
                    }
                },
                onClick = {
                    if (isMultiSelectMode.value) {
                        // In multi-select mode a click toggles membership: {A} becomes {A, B} on
                        // B, then goes back to {A} on a second click.
                        val current = selectedOrders.value.toMutableSet()
                        if (current.contains(order.id)) {
                            current.remove(order.id)
                        } else {
                            current.add(order.id)
                        }
                        selectedOrders.value = current
                    } else {
                        // The order is stored before the viewer flag is raised, so the viewer
                        // already has its order when it is shown.
                        selectedOrderForReceipt.value = order
                        showReceiptViewer.value = true
                    }
                },
                onEdit = {
                    val orderId = order.id
                    val encodedId = java.util.Base64.getUrlEncoder()
                        .encodeToString(orderId.toByteArray())
                    navController.navigate("edit_order/$encodedId")
                },
                onDetailClick = {
                    val orderId = order.id
                    val encodedId = java.util.Base64.getUrlEncoder()
                        .encodeToString(orderId.toByteArray())
                    navController.navigate("order_detail/$encodedId")
                }
            )
        }
    }
}
