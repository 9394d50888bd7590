package com.caldaria.merchant.data.api

import com.caldaria.merchant.data.model.PurchaseBatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private suspend fun syncPurchaseBatches(batches: List<PurchaseBatch>): Int = withContext(Dispatchers.IO) {
    // An empty list returns 0 without making a network call.
    if (batches.isEmpty()) return@withContext 0
    val request = Request.Builder()
        .url("https://sync-api.example/api/inventory/batches/sync")
        .post(ApiSyncService.toPurchaseBatchJsonArray(batches).toString().toRequestBody(ApiSyncService.JSON))
        .build()
    val response = ApiConfig.httpClient.newCall(request).execute()
    // A non-success status throws instead of returning a count, so callers must handle the
    // exception.
    if (!response.isSuccessful) {
        val errorText = response.body?.string() ?: "未知错误"
        throw IllegalStateException("入库批次批量同步失败: HTTP ${response.code}, $errorText")
    }
    // A missing or blank body parses as an empty object, so the result falls back to the number of
    // batches sent.
    val payload = response.body?.string()?.ifBlank { "{}" } ?: "{}"
    JSONObject(payload).optInt("total", batches.size)
}
