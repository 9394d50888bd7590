package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.data.model.PurchaseBatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun syncPurchaseBatch(batch: PurchaseBatch): ApiSyncService.SyncResult = withContext(Dispatchers.IO) {
    try {
        // Returns before any request or outbox call, so neither an acknowledgement nor a failure
        // is recorded.
        if (!ApiConfig.isConfigured()) {
            return@withContext ApiSyncService.SyncResult(false, "用户未登录")
        }
        
        val body = ApiSyncService.toPurchaseBatchJson(batch).toString()
        
        val requestBuilder = Request.Builder()
            .url("https://sync-server.example/api/inventory/batches")
            .post(body.toRequestBody(ApiSyncService.JSON))
        
        val response = ApiConfig.httpClient.newCall(requestBuilder.build()).execute()
        
        if (response.isSuccessful) {
            // The acknowledgement carries the updatedAt of the batch that was sent, along with its
            // id.
            UnifiedSyncOutbox.acknowledgeAsync("PURCHASE_BATCH", batch.id, batch.updatedAt)
            Log.d("ApiSyncService", "入库批次同步成功: ${batch.batchNumber}")
            ApiSyncService.SyncResult(true, "入库批次同步成功")
        } else {
            Log.e("ApiSyncService", "入库批次同步失败: ${response.code}")
            // The reason recorded is "HTTP " plus the status, for example "HTTP 500".
            UnifiedSyncOutbox.failedAsync(
                "PURCHASE_BATCH",
                batch.id,
                "HTTP ${response.code}"
            )
            ApiSyncService.SyncResult(false, "入库批次同步失败: ${response.code}")
        }
    } catch (e: Exception) {
        Log.e("ApiSyncService", "入库批次同步异常", e)
        // Exceptions also mark the outbox entry as failed, with a fixed text when there is no
        // message.
        UnifiedSyncOutbox.failedAsync(
            "PURCHASE_BATCH",
            batch.id,
            e.message ?: "入库批次同步异常"
        )
        ApiSyncService.SyncResult(false, e.message ?: "未知错误")
    }
}
