/*
 * Makes the same ApiSyncService call as syncBatchNote; only the escaped text of the log message
 * differs.
 */
package com.caldaria.merchant.ui.screens.delivery

import android.util.Log
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Order

suspend fun syncDeliveryNote(order: Order) {
    val syncResult = ApiSyncService.syncSingleOrder(order, true)
    // Only the success flag is logged; nothing is returned to the caller.
    Log.d("BatchDetail", "\u2605\u2605\u2605 \u914d\u9001\u5907\u6ce8\u540c\u6b65\u7ed3\u679c: ${syncResult.success}")
}
