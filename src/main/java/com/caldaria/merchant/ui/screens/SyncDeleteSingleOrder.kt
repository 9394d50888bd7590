/*
 * Suspending helper that sends one deleted order id to the server as a one-element batch, shows
 * the outcome in a toast and reloads the orders.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Order

internal suspend fun syncDeleteSingleOrder(
    deletedId: String,
    context: Context,
    strSuccess: String,
    orders: MutableState<List<Order>>
) {
    // Push the deletion to the server
    val result = ApiSyncService.syncDeleteOrders(listOf(deletedId))
    // On failure the service's message replaces the success text, and the refresh below runs
    // either way.
    Toast.makeText(context, if (result.success) strSuccess else result.message, Toast.LENGTH_SHORT).show()
    refreshData(orders)
}
