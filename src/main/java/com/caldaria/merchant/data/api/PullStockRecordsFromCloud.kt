package com.caldaria.merchant.data.api

import com.caldaria.merchant.data.model.StockRecord

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * 仅从云端拉取库存记录
 */
suspend fun pullStockRecordsFromCloud(shopId: String?): List<StockRecord> = withContext(Dispatchers.IO) {
    if (!ApiConfig.isConfigured()) return@withContext emptyList()
    val urlBuilder = StringBuilder("https://merchant-api.example/api/stock-records")
    // A null or blank shopId requests records without a shop filter.
    if (!shopId.isNullOrBlank()) {
        urlBuilder.append("?shopId=$shopId")
    }

    val request = Request.Builder()
        .url(urlBuilder.toString())
        .get()
        .build()

    val response = ApiConfig.httpClient.newCall(request).execute()
    // An HTTP failure throws with the status code and body.
    if (!response.isSuccessful) {
        val error = response.body?.string() ?: "未知错误"
        throw IllegalStateException("库存记录拉取失败: HTTP ${response.code}, $error")
    }

    // A null or blank body or a missing "records" array yields an empty list.
    val json = JSONObject(response.body?.string()?.ifBlank { "{}" } ?: "{}")
    ApiSyncService.parseStockRecords(json.optJSONArray("records") ?: JSONArray())
}
