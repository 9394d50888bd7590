package com.caldaria.merchant.data.model

import com.caldaria.merchant.data.api.ApiSyncService

/**
 * Sends an updated order to the cloud through ApiSyncService.syncSingleOrder and reports the
 * outcome only through logs. It writes debug lines before and after the call, an error line when
 * the result is unsuccessful, and an error log plus a stack trace when the call throws. Nothing is
 * returned or rethrown, so callers cannot observe a failure.
 */
internal suspend fun orderRepositoryUpdateOrder4(updatedOrder: Order) {
    android.util.Log.d("OrderRepository", "★★★ 协程已启动，开始调用 syncSingleOrder: ${updatedOrder.orderNumber}")
    try {
        val syncService = ApiSyncService
        android.util.Log.d("OrderRepository", "★★★ 获取到 syncService，调用 syncSingleOrder")
        val result = syncService.syncSingleOrder(updatedOrder)
        android.util.Log.d("OrderRepository", "★★★ syncSingleOrder 返回: success=${result.success}, message=${result.message}")
        if (result.success) {
            android.util.Log.d("OrderRepository", "★★★ 订单 ${updatedOrder.orderNumber} 云端同步成功")
        } else {
            android.util.Log.e("OrderRepository", "★★★ 订单 ${updatedOrder.orderNumber} 云端同步失败: ${result.message}")
        }
    } catch (e: Exception) {
        android.util.Log.e("OrderRepository", "★★★ 订单云端同步异常: ${e.message}", e)
        e.printStackTrace()
    }
}
