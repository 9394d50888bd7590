/*
 * Deletes one delivery task by id with an HTTP DELETE and returns a failure carrying the code on
 * any non-2xx status. use closes the response in both branches.
 */
package com.caldaria.merchant.data.repository

import android.util.Log

import com.caldaria.merchant.data.api.ApiConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

private const val TAG = "DeliveryTaskRepository"

/**
 * 删除配送任务
 */
suspend fun DeliveryTaskRepository.deleteTask(taskId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("https://shop-backend.example/api/tasks/$taskId")
            .delete()
            .build()

        ApiConfig.httpClient.newCall(request).execute().use { response ->
        if (response.isSuccessful) {
            // Eviction follows a 2xx reply only, so a failed delete leaves the cached copy in
            // place.
            tasksCache.remove(taskId)
            Log.i(TAG, "任务已删除: $taskId")
            Result.success(Unit)
        } else {
            Result.failure(Exception("删除失败: ${response.code}"))
        }
        }
    } catch (e: Exception) {
        Log.e(TAG, "删除任务异常", e)
        Result.failure(e)
    }
}
