/*
 * Creates a delivery task on the backend and, on success, caches the server's version in
 * tasksCache under its id. The task is serialised with taskToJsonForApi and POSTed. The 2xx body
 * is parsed back with parseTask, so the task that is cached and returned reflects the server's
 * reply rather than the input.
 */
package com.caldaria.merchant.data.repository

import android.util.Log

import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.DeliveryTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

private const val TAG = "DeliveryTaskRepository"

/**
 * 创建配送任务
 */
suspend fun DeliveryTaskRepository.createTask(task: DeliveryTask): Result<DeliveryTask> = withContext(Dispatchers.IO) {
    try {
        // copy leaves the caller's task unchanged; a number is generated only when taskNumber is
        // empty, and any existing number is kept.
        val newTask = task.copy(
            taskNumber = task.taskNumber.ifEmpty { DeliveryTask.generateTaskNumber() }
        )

        val json = taskToJsonForApi(newTask)
        Log.d(TAG, "★★★ 创建配送任务: $json")

        val request = Request.Builder()
            .url("https://shop-backend.example/api/tasks")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        Log.d(TAG, "★★★ 创建任务响应: code=${response.code}, body=$responseBody")

        if (response.isSuccessful && responseBody != null) {
            // A parse error is caught here and returned as a failure, so nothing is cached for a
            // body that cannot be read.
            try {
                val createdTask = parseTask(JSONObject(responseBody))
                tasksCache[createdTask.id] = createdTask
                Log.i(TAG, "★★★ 任务创建成功: ${createdTask.taskNumber}")
                Result.success(createdTask)
            } catch (e: Exception) {
                Log.e(TAG, "★★★ 解析任务响应失败", e)
                Result.failure(Exception("解析失败: ${e.message}"))
            }
        } else {
            Log.e(TAG, "★★★ 创建任务失败: $responseBody")
            Result.failure(Exception("创建失败: ${response.code}"))
        }
    } catch (e: Exception) {
        Log.e(TAG, "创建任务异常", e)
        Result.failure(e)
    }
}
