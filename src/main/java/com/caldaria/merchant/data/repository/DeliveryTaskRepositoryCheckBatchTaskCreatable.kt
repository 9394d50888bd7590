/*
 * Asks the backend whether a delivery task may be created for a batch, and returns a pair of the
 * permission flag and an optional reason. A non-2xx reply or a missing body is treated as
 * permitted. Only a thrown exception leads to the local check through getTaskByBatchId, which
 * blocks creation when a task that is not cancelled already references the batch.
 */
package com.caldaria.merchant.data.repository

import android.util.Log

import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.TaskStatus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

private const val TAG = "DeliveryTaskRepository"

/**
 * 检查批次是否可以创建任务
 */
suspend fun DeliveryTaskRepository.checkBatchTaskCreatable(batchId: String): Result<Pair<Boolean, String?>> = withContext(Dispatchers.IO) {
    try {
        Log.d(TAG, "★★★ 检查批次任务可创建性: batchId=$batchId")
        val request = Request.Builder()
            .url("https://shop-backend.example/api/tasks/check-batch/$batchId")
            .get()
            .build()
        val response = ApiConfig.httpClient.newCall(request).execute()
        val responseBody = response.body?.string()
        if (response.isSuccessful && responseBody != null) {
            val json = JSONObject(responseBody)
            // A reply without canCreate defaults to allowing creation.
            val canCreate = json.optBoolean("canCreate", true)
            val blockReason = json.optString("blockReason", null)
            Log.d(TAG, "★★★ 批次任务检查结果: canCreate=$canCreate, blockReason=$blockReason")
            // An empty reason becomes null, so callers get a non-null reason only when reason text
            // was returned.
            Result.success(Pair(canCreate, if (blockReason.isNullOrEmpty()) null else blockReason))
        } else {
            Log.w(TAG, "★★★ 检查批次任务失败: $responseBody")
            Result.success(Pair(true, null))
        }
    } catch (e: Exception) {
        Log.e(TAG, "★★★ 检查批次任务异常", e)
        // 请求异常时回退到本地检查
        val existingTask = getTaskByBatchId(batchId).getOrNull()
        if (existingTask != null && existingTask.status != TaskStatus.CANCELLED) {
            Result.success(Pair(false, "该批次已有关联任务(${existingTask.taskNumber})"))
        } else {
            Result.success(Pair(true, null))
        }
    }
}
