package com.caldaria.merchant.data.api

import android.util.Log

import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.DeliveryRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * 只拉取订单数据（轻量拉取）
 */
suspend fun pullOrdersOnly(): ApiSyncService.SyncResult = withContext(Dispatchers.IO) {
    // Every failure, including a non-2xx status, is returned as an unsuccessful SyncResult instead
    // of being thrown.
    try {
        if (!ApiConfig.isConfigured()) return@withContext ApiSyncService.SyncResult(false, "用户未登录")
        Log.d("ApiSyncService", "★★★ pullOrdersOnly 开始（轻量拉取）★★★")
        // This requests orders only, so products and customers are not refreshed here.
        val body = JSONObject().apply {
            put("includeProducts", false)
            put("includeCustomers", false)
            put("includeOrders", true)
        }
        val request = Request.Builder().url("https://merchant-api.example/api/sync/pull")
            .post(body.toString().toRequestBody(ApiSyncService.JSON)).build()
        val response = ApiConfig.httpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            val err = response.body?.string() ?: "未知错误"
            Log.e("ApiSyncService", "pullOrdersOnly 失败: $err")
            return@withContext ApiSyncService.SyncResult(false, err)
        }
        // A null body is treated as an empty object, and a missing "orders" array yields an empty
        // list.
        val json = JSONObject(response.body?.string() ?: "{}")
        val orders = ApiSyncService.parseOrders(json.optJSONArray("orders") ?: JSONArray())
        Log.d("ApiSyncService", "★★★ pullOrdersOnly: 拉取到 ${orders.size} 个订单")
        val currentShopId = MerchantApplication.getCurrentShopId()
        // Only outbox entries of type "ORDER" are kept, so the merge gets just the IDs of orders
        // with queued local changes.
        val pendingOrderIds = UnifiedSyncOutbox.pendingForCurrentScopeAsync().asSequence()
            .filter { it.type == "ORDER" }.map { it.entityId }.toSet()
        val merged = mergePulledOrdersForShop(
            orders,
            OrderRepository.getAllOrdersUnfiltered(),
            pendingOrderIds
        )
        OrderRepository.replaceOrdersForShop(currentShopId, merged)
        // Soft-deleted orders stay in the merged list but are kept out of the delivery batch sync.
        DeliveryRepository.syncBatchesFromOrders(merged.filter { !it.isDeleted })
        // 重算历史开单的库存关联
        val updated = OrderRepository.reconcileHistoricalOrderInventory()
        if (updated > 0) Log.d("ApiSyncService", "★★★ pullOrdersOnly 已重算 $updated 个商品的历史开单库存关联")
        val activeCount = merged.count { !it.isDeleted }
        Log.d("ApiSyncService", "★★★ pullOrdersOnly 完成，本地现有 $activeCount 条订单")
        // The reported count is the number pulled from the server, not the local active count.
        ApiSyncService.SyncResult(true, "订单拉取成功", orders.size)
    } catch (e: Exception) {
        Log.e("ApiSyncService", "pullOrdersOnly 异常", e)
        ApiSyncService.SyncResult(false, e.message ?: "未知错误")
    }
}
