/*
 * Fetches a shop's tasks filtered by status on the IO dispatcher and turns each array element into
 * a task with parseTask, returning the list as a Result. Unlike fetchTasksByShopId it neither
 * merges proofs nor reads or writes tasksCache or local storage.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.data.model.TaskStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

/**
 * 根据状态获取任务
 */
internal suspend fun DeliveryTaskRepository.fetchTasksByStatus(
    shopId: String,
    status: TaskStatus
): Result<List<DeliveryTask>> {
    return withContext(Dispatchers.IO) {
        try {
            // 状态值转为小写
            val backendStatus = status.name.lowercase()
            // An enum constant named IN_PROGRESS would be sent as status=in_progress.
            val request = Request.Builder()
                .url("https://merchant-api.example/api/tasks?shopId=$shopId&status=$backendStatus")
                .get()
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            // Failures here carry only a fixed message, with no HTTP code or body.
            if (response.isSuccessful && responseBody != null) {
                val jsonArray = JSONArray(responseBody)
                val tasks = mutableListOf<DeliveryTask>()

                for (i in 0 until jsonArray.length()) {
                    // One element that parseTask cannot handle fails the whole call through the
                    // outer catch.
                    tasks.add(parseTask(jsonArray.getJSONObject(i)))
                }

                Result.success(tasks)
            } else {
                Result.failure(Exception("获取任务列表失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
