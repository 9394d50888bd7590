/*
 * Sends one order to the server through ApiSyncService and records only whether that sync
 * succeeded.
 */
package com.caldaria.merchant.ui.screens.delivery

import android.util.Log
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Order

suspend fun syncBatchNote(order: Order) {
    val syncResult = ApiSyncService.syncSingleOrder(order, true)
    // The result is logged under the BatchDetail tag and never returned to the caller.
    Log.d("BatchDetail", "\u2605\u2605\u2605 \u6279\u6b21\u5907\u6ce8\u540c\u6b65\u7ed3\u679c: ${syncResult.success}")
}
