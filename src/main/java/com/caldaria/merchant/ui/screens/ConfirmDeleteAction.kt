/*
 * Holds the callbacks run when a delete is confirmed. The class removes orders from
 * OrderRepository first. It then either launches a server sync in the given coroutine scope or,
 * with no server configured, shows the success toast and reloads the list right away. A private
 * function with the same name wraps any delete callback so that it also clears a confirmation
 * flag.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs when deletion is confirmed. A pending single order takes priority over the multi-selection;
 * if neither is set, nothing happens. Orders are deleted locally, then the deletion is sent to the
 * server when one is configured.
 */
internal class ConfirmDeleteAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val strSuccess: String,
    private val orderToDelete: MutableState<Order?>,
    private val orders: MutableState<List<Order>>,
    private val showDeleteDialog: MutableState<Boolean>,
    private val selectedOrders: MutableState<Set<String>>,
    private val isMultiSelectMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (orderToDelete.value != null) {
            // Single delete
            val singleDeletedId = orderToDelete.value!!.id
            // The local delete comes before any server call, so the order is gone locally even if
            // the later sync fails.
            OrderRepository.deleteOrder(singleDeletedId)
            if (ApiConfig.isConfigured()) {
                // The coroutine only captures singleDeletedId, so clearing orderToDelete below
                // right away does not change what gets synced.
                scope.launch {
                    syncDeleteSingleOrder(singleDeletedId, context, strSuccess, orders)
                }
            } else {
                Toast.makeText(context, strSuccess, Toast.LENGTH_SHORT).show()
                refreshData(orders)
            }
            // The dialog closes at once and does not wait for the launched sync to finish.
            showDeleteDialog.value = false
            orderToDelete.value = null
        } else if (selectedOrders.value.isNotEmpty()) {
            // Multi delete
            val deletedIds = selectedOrders.value.toList()
            for (id in deletedIds) {
                OrderRepository.deleteOrder(id)
            }
            if (ApiConfig.isConfigured()) {
                scope.launch {
                    syncDeleteSelectedOrders(deletedIds, context, strSuccess, orders)
                }
            } else {
                Toast.makeText(context, strSuccess, Toast.LENGTH_SHORT).show()
                refreshData(orders)
            }
            showDeleteDialog.value = false
            cancelMultiSelectMode(isMultiSelectMode, selectedOrders)
        }
    }
}

/**
 * onDelete runs first and the flag is cleared only after it returns; if onDelete throws, the flag
 * stays set.
 */
private fun ConfirmDeleteAction(
    onDelete: () -> Unit,
    showDeleteConfirm: MutableState<Boolean>,
): () -> Unit = {
    onDelete()
    showDeleteConfirm.value = false
}
