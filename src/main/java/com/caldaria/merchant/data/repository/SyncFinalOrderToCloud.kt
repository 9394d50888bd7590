/*
 * Pushes a final order to the cloud and logs the sync result's success flag and message.
 */
package com.caldaria.merchant.data.repository

import android.util.Log

import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Order

internal suspend fun syncFinalOrderToCloud(order: Order) {
    try {
        val syncResult = ApiSyncService.syncSingleOrder(order)
        Log.d("DeliveryRepository", "★★★ 云端同步结果: success=${syncResult.success}, message=${syncResult.message}")
    } catch (e: Exception) {
        Log.e("DeliveryRepository", "★★★ 云端同步异常", e)
    }
}
