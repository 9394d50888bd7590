package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.data.model.Note
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "ApiSyncService"

/** 同步单个记事本到云端 */
internal suspend fun syncSingleNote(note: Note): ApiSyncService.SyncResult = withContext(Dispatchers.IO) {
    // Enqueued before the login check, so the note is recorded in the outbox even when the early
    // return below skips the push. That path neither acknowledges nor fails the entry.
    UnifiedSyncOutbox.enqueueAsync("NOTE", note.id, note.displayTitle, note.updatedAt, note.shopId, note.userId)
    try {
        if (!ApiConfig.isConfigured()) return@withContext ApiSyncService.SyncResult(false, "用户未登录")
        val json = JSONObject().apply {
            put("notes", JSONArray().apply {
                put(ApiSyncService.toNoteJson(note))
            })
        }
        val request = Request.Builder()
            .url("https://backend.example/api/sync/push")
            .post(json.toString().toRequestBody(ApiSyncService.JSON))
            .build()
        val response = ApiSyncService.executeSyncPushWithRetry(request)
        if (response.isSuccessful) {
            UnifiedSyncOutbox.acknowledgeAsync("NOTE", note.id, note.updatedAt)
            Log.d(TAG, "记事本同步成功: ${note.id}")
            ApiSyncService.SyncResult(true, "记事本同步成功", 1)
        } else {
            // The body can be read only once. The full text is logged, but only the first 220
            // characters go to the outbox.
            val errBody = response.body?.string() ?: "未知错误"
            Log.e(TAG, "记事本同步失败: HTTP ${response.code}, 响应: $errBody")
            UnifiedSyncOutbox.failedAsync("NOTE", note.id, "HTTP ${response.code}: ${errBody.take(220)}")
            ApiSyncService.SyncResult(false, "记事本同步失败: ${response.code}")
        }
    } catch (e: Exception) {
        Log.e(TAG, "记事本同步异常", e)
        // Any exception, including one from the retry helper, marks the entry failed with its
        // message.
        UnifiedSyncOutbox.failedAsync("NOTE", note.id, e.message ?: "记事本同步异常")
        ApiSyncService.SyncResult(false, e.message ?: "未知错误")
    }
}
