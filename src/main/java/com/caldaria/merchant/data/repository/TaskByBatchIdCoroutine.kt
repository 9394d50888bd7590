/*
 * Looks up the task linked to a batch through a batchId query on the tasks endpoint and parses the
 * first result with repository.parseTask. Success(null) means either that no task was found or
 * that the response was unsuccessful. A failure Result carries only thrown exceptions, such as
 * network or parsing errors.
 */
package com.caldaria.merchant.data.repository

import android.util.Log

import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.DeliveryTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

import org.json.JSONArray

/**
 * 根据batchId从云端获取关联任务（包含配送凭证）
 */
internal suspend fun taskByBatchId(batchId: String, repository: DeliveryTaskRepository): Result<DeliveryTask?> = withContext(Dispatchers.IO) {
    try {
        Log.d("DeliveryTaskRepository", "根据batchId查找任务: $batchId")

        val url = "https://merchant-api.example/api/tasks".toHttpUrl()
            .newBuilder()
            .addQueryParameter("batchId", batchId)
            .build()

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        val body = response.body?.string()

        if (response.isSuccessful && body != null) {
            val jsonArray = JSONArray(body)

            if (jsonArray.length() > 0) {
                // When several tasks match, only the first element of the array is used.
                val taskJson = jsonArray.getJSONObject(0)
                val task = repository.parseTask(taskJson)
                Log.i("DeliveryTaskRepository", "找到关联任务: ${task.taskNumber}, 凭证数: ${task.deliveryProofs.size}")
                Result.success(task)
            } else {
                Log.d("DeliveryTaskRepository", "未找到关联任务")
                Result.success(null)
            }
        } else {
            Log.e("DeliveryTaskRepository", "查询任务失败: $body")
            // Unlike taskById, a non-2xx response is reported as "not found" rather than as a
            // failure.
            Result.success(null)
        }
    } catch (e: Exception) {
        Log.e("DeliveryTaskRepository", "查询任务异常", e)
        Result.failure(e)
    }
}
