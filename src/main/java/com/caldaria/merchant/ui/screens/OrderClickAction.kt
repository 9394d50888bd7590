/*
 * Click handler for one order card, choosing its action by the multi-select flag read at click
 * time.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.caldaria.merchant.data.model.Order

internal class OrderClickAction(
    private val order: Order,
    private val navController: NavController?,
    private val isMultiSelectMode: MutableState<Boolean>,
    private val selectedOrders: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (isMultiSelectMode.value) {
            handleOrderSelection(selectedOrders, isMultiSelectMode, order.id)
        } else {
            // Id 42 gives route order_detail/42; a null controller makes this a no-op.
            navController?.navigate("order_detail/${order.id}")
        }
    }
}
