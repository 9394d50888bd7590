/*
 * Sends a deleted order to the cloud. It first queues the order in the unified outbox, then
 * requests a batch delete, and acknowledges the outbox entry only when that request succeeds. A
 * failed delete, or any exception, falls back to syncing the single order.
 */
package com.caldaria.merchant.data.model

import android.util.Log
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.api.UnifiedSyncOutbox

/**
 * 云端删除订单（outbox + syncDelete）
 */
internal suspend fun OrderRepository.syncDeletedOrder(deletedOrder: Order) {
    try {
        // 排队到统一 outbox，以删除请求的 updatedAt 作为水位
        UnifiedSyncOutbox.enqueue(
            "ORDER", deletedOrder.id, deletedOrder.orderNumber,
            deletedOrder.updatedAt ?: System.currentTimeMillis(),
            deletedOrder.shopId, deletedOrder.userId)
        val result = ApiSyncService.syncDeleteOrders(listOf(deletedOrder.id))
        if (result.success) {
            UnifiedSyncOutbox.acknowledge("ORDER", deletedOrder.id, deletedOrder.updatedAt ?: Long.MAX_VALUE)
        } else {
            // syncDelete 失败时改为单条同步该订单
            ApiSyncService.syncSingleOrder(deletedOrder, true)
        }
        Log.i("OrderRepository", "✅ 订单删除已同步到云端 success=${result.success}")
    } catch (e: Exception) {
        Log.e("OrderRepository", "订单删除同步失败", e)
        // runCatching keeps an error in this fallback from leaving the function.
        runCatching { ApiSyncService.syncSingleOrder(deletedOrder, true) }
    }
}
