/*
 * Long-press handler for an order card, acting only while multi-select mode is off.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.Order

internal class OrderLongClickAction(
    private val order: Order,
    private val isMultiSelectMode: MutableState<Boolean>,
    private val context: Context,
    private val strMultiSelectEntered: String,
    private val selectedOrders: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Later long presses in the mode do nothing.
        if (!isMultiSelectMode.value) {
            activateMultiSelectMode(context, strMultiSelectEntered, isMultiSelectMode)
            // Runs after activation, passing the pressed order's id once the mode is on.
            handleOrderSelection(selectedOrders, isMultiSelectMode, order.id)
        }
    }
}
