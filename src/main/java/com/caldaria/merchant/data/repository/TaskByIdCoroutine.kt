/*
 * Fetches one task by ID from the tasks endpoint, parses it with repository.parseTask and stores
 * it in repository.tasksCache. The body may be a single object or an array, and only the first
 * array element counts. An unsuccessful response or any exception yields a failure Result, while
 * an empty array yields success(null).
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
import org.json.JSONObject

/**
 * 从云端获取任务并更新缓存
 * @param taskId 任务 ID
 */
internal suspend fun taskById(taskId: String, repository: DeliveryTaskRepository): Result<DeliveryTask?> = withContext(Dispatchers.IO) {
    try {
        Log.d("DeliveryTaskRepository", "★★★ getTaskById: 获取任务 $taskId")
        val url = "https://merchant-api.example/api/tasks".toHttpUrl()
            .newBuilder()
            .addPathSegment(taskId)
            .build()
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        Log.d("DeliveryTaskRepository", "★★★ getTaskById 响应: code=${response.code}, body长度=${responseBody?.length ?: 0}")

        if (response.isSuccessful && responseBody != null) {
            // 服务器可能返回单个对象或数组
            val jsonObject = try {
                // The JSONObject constructor throws on an array body. If the array parse in the
                // catch also throws, that exception reaches the outer catch and becomes a failure.
                JSONObject(responseBody)
            } catch (e: Exception) {
                // 服务器返回的是数组
                val jsonArray = JSONArray(responseBody)
                if (jsonArray.length() > 0) {
                    jsonArray.getJSONObject(0)
                } else {
                    null
                }
            }

            if (jsonObject != null) {
                // The log label tries taskNumber, then task_number, then "N/A".
                Log.d("DeliveryTaskRepository", "★★★ 解析任务JSON成功: ${jsonObject.optString("taskNumber", jsonObject.optString("task_number", "N/A"))}")
                val task = repository.parseTask(jsonObject)
                Log.d("DeliveryTaskRepository", "★★★ 任务凭证数量: ${task.deliveryProofs.size}")
                // 更新缓存
                repository.tasksCache[task.id] = task
                Result.success(task)
            } else {
                Result.success(null)
            }
        } else {
            Result.failure(Exception("获取任务失败"))
        }

    } catch (e: Exception) {
        Result.failure(e)
    }
}
