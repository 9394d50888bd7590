package com.caldaria.merchant.data.api

import com.caldaria.merchant.data.model.StockRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 批量上传库存变动流水到服务器，返回服务器确认的条数 */
suspend fun syncStockRecords(records: List<StockRecord>): Int = withContext(Dispatchers.IO) {
    // Empty input returns 0 without sending a request.
    if (records.isEmpty()) return@withContext 0
    val request = Request.Builder()
        .url("https://merchant-api.example/api/stock-records/sync")
        .post(ApiSyncService.toStockRecordJsonArray(records).toString().toRequestBody(ApiSyncService.JSON))
        .build()
    val response = ApiConfig.httpClient.newCall(request).execute()
    if (!response.isSuccessful) {
        val err = response.body?.string() ?: "未知错误"
        throw IllegalStateException("库存记录批量同步失败: HTTP ${response.code}, $err")
    }
    // A blank body parses as an empty object, so 5 records sent with no "total" in the reply yield
    // 5.
    val body = response.body?.string().orEmpty().ifBlank { "{}" }
    JSONObject(body).optInt("total", records.size)
}
