package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.data.model.StockOutRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * This writes no outbox entry, unlike the product and stock record sync. A failure is reported
 * only through the returned result.
 */
internal suspend fun syncStockOutRecordResult(record: StockOutRecord): ApiSyncService.SyncResult = withContext(Dispatchers.IO) {
    try {
        if (!ApiConfig.isConfigured()) {
            return@withContext ApiSyncService.SyncResult(false, "用户未登录")
        }

        val batchAllocationsJson = JSONArray()
        // One object per batch allocation. An empty list sends an empty array.
        record.batchAllocations.forEach { alloc ->
            val allocJson = JSONObject()
            allocJson.put("batchId", alloc.batchId)
            allocJson.put("batchNumber", alloc.batchNumber)
            allocJson.put("quantity", alloc.quantity)
            allocJson.put("unitCost", alloc.unitCost)
            allocJson.put("allocationCost", alloc.allocationCost)
            batchAllocationsJson.put(allocJson)
        }

        val json = JSONObject()
        json.put("id", record.id)
        json.put("outboundNumber", record.outboundNumber)
        json.put("productId", record.productId)
        json.put("productName", record.productName)
        json.put("quantity", record.quantity)
        json.put("unit", record.unit)
        // The enum is sent by name, so renaming a constant changes what the server receives.
        json.put("outboundType", record.outboundType.name)
        json.put("batchAllocations", batchAllocationsJson)
        json.put("totalCost", record.totalCost)
        json.put("unitCost", record.unitCost)
        json.put("operatedBy", record.operatedBy)
        // Optional fields are left out of the payload when null rather than sent as JSON null.
        record.relatedOrderId?.let { json.put("relatedOrderId", it) }
        record.reason?.let { json.put("reason", it) }
        record.note?.let { json.put("note", it) }
        record.shopId?.let { json.put("shopId", it) }
        json.put("createdAt", record.createdAt)

        val request = Request.Builder()
            .url("https://merchant-api.example/api/inventory/outbound")
            .post(json.toString().toRequestBody(ApiSyncService.JSON))
            .build()

        // A single attempt on the shared client, without executeSyncPushWithRetry.
        val response = ApiConfig.httpClient.newCall(request).execute()
        if (response.isSuccessful) {
            Log.d("ApiSyncService", "出库记录同步成功: ${record.outboundNumber}")
            ApiSyncService.SyncResult(true, "出库记录同步成功")
        } else {
            Log.e("ApiSyncService", "出库记录同步失败: ${response.code}")
            ApiSyncService.SyncResult(false, "出库记录同步失败: ${response.code}")
        }
    } catch (e: Exception) {
        Log.e("ApiSyncService", "出库记录同步异常", e)
        ApiSyncService.SyncResult(false, e.message ?: "未知错误")
    }
}
