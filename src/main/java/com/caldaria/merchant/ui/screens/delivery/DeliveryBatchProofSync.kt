/*
 * Pushes an updated order to the server after a delivery proof is removed, and skips the work when
 * the API is not configured. It logs each batch's proof count and the result of the sync.
 */
package com.caldaria.merchant.ui.screens.delivery

import android.util.Log

import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Order

/**
 * 同步更新后的订单到云端
 */
private suspend fun syncUpdatedOrder(updatedOrder: Order) {
    // Returns without writing any log when the API is not configured.
    if (!ApiConfig.isConfigured()) return
    
    Log.d("BatchDetail", "★★★ 开始同步删除凭证后的订单到云端...")
    Log.d("BatchDetail", "★★★ 订单批次数: ${updatedOrder.deliveryBatches.size}")
    updatedOrder.deliveryBatches.forEach { batch ->
        Log.d("BatchDetail", "★★★   批次 ${batch.id}: 凭证数=${batch.deliveryProofs.size}")
    }
    
    val result = ApiSyncService.syncSingleOrder(updatedOrder, true)
    Log.d("BatchDetail", "★★★ 订单云端同步结果: success=${result.success}, message=${result.message}")
}
