package com.caldaria.merchant.data.model

import com.caldaria.merchant.data.api.ApiSyncService

/**
 * Resends a previously deleted order's tombstone through syncSingleOrder. It logs info once the
 * call returns without throwing, and it logs and swallows any exception.
 */
internal suspend fun orderRepositorySyncRecoveredTombstone1(order: Order) {
    try {
        ApiSyncService.syncSingleOrder(order)
        android.util.Log.i("OrderRepository", "历史删除订单墓碑已重新同步到云端: ${order.id}")
    } catch (e: Exception) {
        android.util.Log.e("OrderRepository", "历史删除订单墓碑重新同步失败: ${order.id}", e)
    }
}
