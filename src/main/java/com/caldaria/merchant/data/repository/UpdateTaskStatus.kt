/*
 * Sets a task's status on the backend with a PATCH and, when the server accepts it, copies the new
 * status into the repository's tasksCache. The result is a Result<Unit> whose failure holds either
 * the HTTP code or the caught exception.
 */
package com.caldaria.merchant.data.repository

import android.util.Log

import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.TaskStatus

import java.time.Instant

import kotlin.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun DeliveryTaskRepository.updateTaskStatus(taskId: String, status: TaskStatus): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val updates = JSONObject().apply {
            put("status", status.name.lowercase())
            // PUBLISHED, ACCEPTED and COMPLETED also stamp their matching *_at field with the
            // current time as an ISO-8601 UTC string. Every other status sends only the status
            // field.
            when (status) {
                TaskStatus.PUBLISHED -> put("published_at", Instant.now().toString())
                TaskStatus.ACCEPTED -> put("accepted_at", Instant.now().toString())
                TaskStatus.COMPLETED -> put("completed_at", Instant.now().toString())
                else -> {}
            }
        }

        val request = Request.Builder()
            .url("https://sync-backend.example/api/tasks/$taskId")
            .patch(updates.toString().toRequestBody("application/json".toMediaType()))
            .build()

        ApiConfig.httpClient.newCall(request).execute().use { response ->
        if (response.isSuccessful) {
            // Only a task already in the cache is updated, and only its status; the timestamp sent
            // above is not copied into the cache.
            tasksCache[taskId]?.let {
                tasksCache[taskId] = it.copy(status = status)
            }
            Log.i("DeliveryTaskRepository", "任务状态更新: $taskId -> $status")
            Result.success(Unit)
        } else {
            // A rejected update is returned without a log line, unlike the exceptions caught
            // below.
            Result.failure(Exception("状态更新失败: ${response.code}"))
        }
        }
    } catch (e: Exception) {
        Log.e("DeliveryTaskRepository", "状态更新异常", e)
        Result.failure(e)
    }
}
