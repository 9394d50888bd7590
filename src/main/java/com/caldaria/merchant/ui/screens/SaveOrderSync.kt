/*
 * Sends one updated order to the sync service and shows a short toast only if the result reports
 * success.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Order
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private suspend fun CoroutineScope.saveOrderSync(updatedOrder: Order, context: Context, syncedMsg: String) {
    val result = ApiSyncService.syncSingleOrder(updatedOrder)
    if (result.success) {
        // The toast is posted on the main dispatcher in a child coroutine of this scope.
        launch(Dispatchers.Main) {
            Toast.makeText(context, syncedMsg, Toast.LENGTH_SHORT).show()
        }
    }
}
