package com.caldaria.merchant.data.repository

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DeliveryRepository {
    private const val TAG = "DeliveryRepository"

    // 已配送数量追踪
    private val deliveredQuantities = ConcurrentHashMap<String, Int>()
    private val totalOrderQuantities = ConcurrentHashMap<String, Int>()

    @Volatile
    private var lastStatusUpdateMessage: String = ""

    // ==================== 配送批次管理 ====================

    // Authoritative status transition through the server. If the server asks for a negative stock
    // confirmation, the user is asked and the update is retried as confirmed. On success the local
    // state is refreshed via pullAllData and the warehouse is refreshed.
    suspend fun updateDeliveryStatusAuthoritatively(
        context: Context,
        batchId: String,
        status: DeliveryStatus
    ): Boolean {
        if (!ApiConfig.isConfigured()) {
            // Without API configuration, the update runs through the offline path on the IO
            // dispatcher.
            return withContext(Dispatchers.IO) { updateDeliveryStatusAuthoritativelyOffline(batchId, status) }
        }
        val batch = getDeliveryBatchById(batchId) ?: run {
            // Callers read this message after a false result.
            lastStatusUpdateMessage = "配送批次不存在，请刷新后重试"
            return false
        }
        var confirmed = false
        var result = ApiSyncService.updateDeliveryBatchStatus(batch.orderId, batch.id, status, confirmed)
        // The confirmed retry happens only when the server flags negative stock and the context is
        // an Activity. Otherwise the failure is returned unchanged.
        if (!result.success && result.requiresNegativeConfirmation && context is Activity) {
            confirmed = confirmNegativeWarehouseStock(context, result.message)
            if (confirmed) {
                result = ApiSyncService.updateDeliveryBatchStatus(batch.orderId, batch.id, status, true)
            }
        }
        lastStatusUpdateMessage = result.message
        if (!result.success) return false
        val syncResult = ApiSyncService.pullAllData()
        if (!syncResult.success) {
            // The server change is already applied at this point, so the method still returns
            // true. Only the message changes to ask for a manual refresh.
            lastStatusUpdateMessage = "服务端已完成出库，但本机刷新失败，请下拉刷新"
        }
        WarehouseRepository.refresh()
        return true
    }

    private suspend fun confirmNegativeWarehouseStock(context: Activity, message: String): Boolean =
        withContext(Dispatchers.Main) {
            var result = false
            val ok = AlertDialog.Builder(context)
                .setTitle("负库存确认")
                .setMessage(message)
                .setPositiveButton("已确认") { _, _ -> result = true }
                .setNegativeButton("取消", null)
                .create()
            ok.setCancelable(false)
            ok.show()
            result
        }

    private fun updateDeliveredQuantitiesForBatch(batch: DeliveryBatch): Boolean {
        return try {
            batch.items.forEach { orderItem ->
                val itemId = orderItem.id
                // Counts accumulate per item id, with the batch quantity truncated by toInt(). For
                // example, 3 already delivered plus a batch of 2 gives 5.
                val newDeliveredQty = (deliveredQuantities[itemId] ?: 0) + orderItem.quantity.toInt()

                // ★★★ 超卖检查警告 ★★★
                val maxQuantity = totalOrderQuantities[itemId]
                // Exceeding the total is only logged, and the new count is still stored. Items
                // with no recorded total are never checked.
                if (maxQuantity != null && newDeliveredQty > maxQuantity) {
                    Log.w(TAG, "★★★ 警告：已配送数量($newDeliveredQty)超出总量($maxQuantity)，商品: ${orderItem.productName}")
                }

                deliveredQuantities[itemId] = newDeliveredQty
                Log.d(TAG, "★★★ 更新已配送数量: ${orderItem.productName} -> $newDeliveredQty")
            }

            true
        } catch (e: Exception) {
            Log.e(TAG, "★★★ updateDeliveredQuantitiesForBatch 异常", e)
            false
        }
    }

    private fun rollbackDeliveredQuantities(batch: DeliveryBatch): Boolean {
        return try {
            batch.items.forEach { orderItem ->
                val itemId = orderItem.id
                val currentDelivered = deliveredQuantities[itemId] ?: 0
                // The count is floored at zero. For example, 2 delivered minus a batch of 5 gives
                // 0, not -3.
                val newDelivered = (currentDelivered - orderItem.quantity.toInt()).coerceAtLeast(0)
                deliveredQuantities[itemId] = newDelivered
                Log.d(TAG, "★★★ 回退已配送数量: ${orderItem.productName} -> $newDelivered")
            }

            saveData()

            true
        } catch (e: Exception) {
            Log.e(TAG, "★★★ rollbackDeliveredQuantities 异常", e)
            false
        }
    }

    // ==================== 配送模式相关方法 ====================

    fun getDeliveredQuantityForOrderItem(itemId: String): Int {
        return deliveredQuantities[itemId] ?: 0
    }

    fun getRemainingQuantityForOrderItem(itemId: String): Int {
        val total = totalOrderQuantities[itemId] ?: 0
        val delivered = deliveredQuantities[itemId] ?: 0
        // An item with no recorded total counts as 0, so its remaining quantity is 0. For example,
        // total 10 with 4 delivered leaves 6.
        return (total - delivered).coerceAtLeast(0)
    }

}
