/*
 * Deletes every task linked to a batch through the backend's by-batch DELETE endpoint, then drops
 * the matching entries from the local cache.
 */
package com.caldaria.merchant.data.repository

import android.util.Log

import com.caldaria.merchant.data.api.ApiConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

private const val TAG = "DeliveryTaskRepository"

/**
 * 根据批次ID删除关联任务
 */
suspend fun DeliveryTaskRepository.deleteTaskByBatchId(batchId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        Log.d(TAG, "★★★ 调用后端API删除批次关联任务: batchId=$batchId")
        val request = Request.Builder()
            .url("https://shop-backend.example/api/tasks/by-batch/$batchId")
            .delete()
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        if (response.isSuccessful) {
            Log.i(TAG, "★★★ 批次关联任务已删除: $responseBody")
            // Every cached task whose batchIds contains this batch is removed, and a task linked
            // to several batches is dropped as a whole. On a non-2xx status this line is skipped
            // and the cache is left unchanged.
            tasksCache.entries.removeIf { it.value.batchIds.contains(batchId) }
            Result.success(Unit)
        } else {
            Log.w(TAG, "★★★ 删除批次关联任务失败: $responseBody")
            Result.failure(Exception("删除失败: ${response.code}"))
        }
    } catch (e: Exception) {
        Log.e(TAG, "★★★ 根据批次ID删除任务异常", e)
        Result.failure(e)
    }
}
