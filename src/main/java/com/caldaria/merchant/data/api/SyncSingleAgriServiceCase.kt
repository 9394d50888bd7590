package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.data.model.AgriServiceCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

suspend fun syncSingleAgriServiceCase(agriServiceCase: AgriServiceCase): ApiSyncService.SyncResult =
    withContext(Dispatchers.IO) {
        // Queued before the login check and the try block, so the case stays in the outbox even
        // when it is never sent or the push fails.
        UnifiedSyncOutbox.enqueueAsync(
            "AGRI_SERVICE",
            agriServiceCase.id,
            agriServiceCase.title,
            agriServiceCase.updatedAt,
            agriServiceCase.shopId
        )
        try {
            // This early return leaves the outbox entry neither acknowledged nor marked failed.
            if (!ApiConfig.isConfigured()) return@withContext ApiSyncService.SyncResult(false, "用户未登录")
            val body = JSONObject()
                .put("agriServiceCases", JSONArray().put(ApiSyncService.toAgriServiceJson(agriServiceCase)))
                .toString()
                .toRequestBody(ApiSyncService.JSON)
            val response = ApiConfig.httpClient.newCall(
                Request.Builder()
                    .url("https://sync-api.example/api/sync/push")
                    .post(body)
                    .build()
            ).execute()
            if (response.isSuccessful) {
                // Acknowledged with the same type, id and updatedAt used when enqueuing.
                UnifiedSyncOutbox.acknowledgeAsync("AGRI_SERVICE", agriServiceCase.id, agriServiceCase.updatedAt)
                ApiSyncService.SyncResult(true, "农技服务同步成功", 1)
            } else {
                UnifiedSyncOutbox.failedAsync("AGRI_SERVICE", agriServiceCase.id, "HTTP ${response.code}")
                ApiSyncService.SyncResult(false, "农技服务同步失败: ${response.code}")
            }
        } catch (e: Exception) {
            Log.e("ApiSyncService", "农技服务同步异常", e)
            // Any exception, including one while building the body, marks the entry failed. A null
            // message falls back to a fixed text.
            UnifiedSyncOutbox.failedAsync("AGRI_SERVICE", agriServiceCase.id, e.message ?: "农技服务同步异常")
            ApiSyncService.SyncResult(false, e.message ?: "未知错误")
        }
    }
