package com.caldaria.merchant.data.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 同步删除订单到服务器（批量，删除后刷新库存）
 */
internal suspend fun syncDeleteOrders(orderIds: Collection<String>): ApiSyncService.SyncResult = withContext(Dispatchers.IO) {
    try {
        // Ids are trimmed, blanks dropped and duplicates removed first, so " a1 " and "a1" send
        // one id, and an input of only blanks ends at the empty check.
        val ids = orderIds.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        if (ids.isEmpty()) {
            return@withContext ApiSyncService.SyncResult(false, "没有可删除的订单")
        }

        val body = JSONObject().apply {
            put("orderIds", JSONArray(ids))
        }

        val requestBuilder = Request.Builder()
            .url("https://sync-server.example/api/orders/bulk-delete")
            .post(body.toString().toRequestBody(ApiSyncService.JSON))

        // A non-2xx reply returns here, so stock is refreshed only after the server confirmed the
        // deletion.
        ApiConfig.httpClient.newCall(requestBuilder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                Log.e("ApiSyncService", "订单删除同步失败: ${response.code}")
                return@withContext ApiSyncService.SyncResult(false, "订单删除失败: ${response.code}")
            }
        }

        val inventorySync = ApiSyncService.pullAllData()
        // A false result here does not mean the orders still exist; only the stock refresh failed.
        if (!inventorySync.success) {
            Log.w("ApiSyncService", "订单已删除，但刷新库存失败: ${inventorySync.message}")
            return@withContext ApiSyncService.SyncResult(false, "订单已删除，请下拉刷新库存")
        }

        Log.d("ApiSyncService", "订单批量删除同步成功: ${ids.size}张")
        return@withContext ApiSyncService.SyncResult(true, "订单删除同步成功")
    } catch (e: Exception) {
        Log.e("ApiSyncService", "订单删除同步异常", e)
        return@withContext ApiSyncService.SyncResult(false, e.message ?: "未知错误")
    }
}
