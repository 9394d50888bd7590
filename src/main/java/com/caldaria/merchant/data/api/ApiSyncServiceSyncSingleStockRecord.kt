package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.data.model.StockRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun syncSingleStockRecordResult(record: StockRecord): ApiSyncService.SyncResult = withContext(Dispatchers.IO) {
    // Enqueued before the login check. A call while not configured leaves the entry pending,
    // because that early return neither acknowledges nor fails it.
    UnifiedSyncOutbox.enqueueAsync(
        entityType = "STOCK_RECORD",
        entityId = record.id,
        payloadHash = record.productName,
        clientUpdatedAtEpochMillis = record.timestamp.toEpochMilli(),
        shopId = record.shopId
    )
    try {
        if (!ApiConfig.isConfigured()) {
            return@withContext ApiSyncService.SyncResult(false, "用户未登录")
        }

        val request = Request.Builder()
            .url("https://merchant-api.example/api/stock-records")
            .post(ApiSyncService.toStockRecordJson(record).toString().toRequestBody(ApiSyncService.JSON))
            .build()

        val response = ApiSyncService.executeSyncPushWithRetry(request)
        if (response.isSuccessful) {
            // Acknowledged by id alone, without the timestamp used when enqueuing.
            UnifiedSyncOutbox.acknowledgeAsync("STOCK_RECORD", record.id)
            Log.d("ApiSyncService", "库存记录同步成功: ${record.id}")
            ApiSyncService.SyncResult(true, "库存记录同步成功", 1)
        } else {
            // A missing body falls back to a placeholder, and the stored message keeps at most 220
            // characters of it.
            val responseBody = response.body?.string() ?: "未知错误"
            Log.e("ApiSyncService", "库存记录同步失败: HTTP ${response.code}, 响应: $responseBody")
            val message = "HTTP ${response.code}: ${responseBody.take(220)}"
            UnifiedSyncOutbox.failedAsync("STOCK_RECORD", record.id, message)
            ApiSyncService.SyncResult(false, "库存记录同步失败: ${response.code}")
        }
    } catch (e: Exception) {
        Log.e("ApiSyncService", "库存记录同步异常", e)
        UnifiedSyncOutbox.failedAsync("STOCK_RECORD", record.id, e.message ?: "库存记录同步异常")
        ApiSyncService.SyncResult(false, e.message ?: "未知错误")
    }
}
