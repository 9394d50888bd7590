/*
 * Suspending helper that sends a batch of locally deleted order ids to the server, shows the
 * outcome in a toast and reloads the orders.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Order

internal suspend fun syncDeleteSelectedOrders(
    deletedIds: List<String>,
    context: Context,
    strSuccess: String,
    orders: MutableState<List<Order>>
) {
    // Push the deletion to the server
    val result = ApiSyncService.syncDeleteOrders(deletedIds)
    // On failure the toast shows the service's message instead of the success text, and the list
    // is refreshed in both cases.
    Toast.makeText(context, if (result.success) strSuccess else result.message, Toast.LENGTH_SHORT).show()
    refreshData(orders)
}
