package com.caldaria.merchant.data.api

import com.caldaria.merchant.data.model.PurchaseBatch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * 仅从云端拉取采购入库批次数据
 */
suspend fun pullPurchaseBatchesFromCloud(shopId: String?): List<PurchaseBatch> = withContext(Dispatchers.IO) {
    // When not configured this returns an empty list, which looks the same as a shop with no
    // batches.
    if (!ApiConfig.isConfigured()) return@withContext emptyList()
    val urlBuilder = StringBuilder("https://merchant-api.example/api/inventory/batches")
    // A null or blank shopId drops the shop filter, but deleted batches are always requested.
    if (!shopId.isNullOrBlank()) {
        urlBuilder.append("?shopId=$shopId")
        urlBuilder.append("&includeDeleted=true")
    } else {
        urlBuilder.append("?includeDeleted=true")
    }

    val request = Request.Builder()
        .url(urlBuilder.toString())
        .get()
        .build()

    val response = ApiConfig.httpClient.newCall(request).execute()
    // Unlike the not-configured case, an HTTP failure throws, so callers must catch.
    if (!response.isSuccessful) {
        val error = response.body?.string() ?: "未知错误"
        throw IllegalStateException("入库批次拉取失败: HTTP ${response.code}, $error")
    }

    // A null or blank body becomes an empty object, and a missing "batches" array yields an empty
    // list.
    val json = JSONObject(response.body?.string()?.ifBlank { "{}" } ?: "{}")
    ApiSyncService.parsePurchaseBatches(json.optJSONArray("batches") ?: JSONArray())
}
