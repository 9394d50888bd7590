/*
 * Pushes a task's orders to the cloud one by one, looking each id up in OrderRepository; ids with
 * no local order are skipped, and each push result is only logged.
 */
package com.caldaria.merchant.ui.screens.task

import com.caldaria.merchant.data.model.DeliveryTask

suspend fun DeliveryTaskViewModel.syncTaskOrdersToCloud(task: DeliveryTask) {
        // An exception ends the loop, so later orders are not pushed; it is logged, not rethrown.
        try {
            for (orderId in task.orderIds) {
                val order = com.caldaria.merchant.data.model.OrderRepository.getOrderById(orderId)
                if (order != null) {
                    val result = com.caldaria.merchant.data.api.ApiSyncService.syncSingleOrder(order)
                    if (result.success) {
                        android.util.Log.i("DeliveryTaskViewModel", "★★★ 订单 ${order.orderNumber} 已成功推送到云端")
                    } else {
                        android.util.Log.w("DeliveryTaskViewModel", "★★★ 订单 ${order.orderNumber} 推送失败: ${result.message}")
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("DeliveryTaskViewModel", "推送订单到云端失败", e)
        }
    }
