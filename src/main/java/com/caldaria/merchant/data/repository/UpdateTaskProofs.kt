/*
 * Replaces the delivery proofs of one task on the backend with a PATCH to that task's endpoint.
 * Each TaskDeliveryProof becomes a JSON object, and the whole list is serialized into a single
 * string field. The outcome comes back as a Result: success only for a 2xx reply, otherwise a
 * failure carrying the HTTP code or the caught exception.
 */
package com.caldaria.merchant.data.repository

import android.util.Log

import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.TaskDeliveryProof

import kotlin.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

suspend fun DeliveryTaskRepository.updateTaskProofs(taskId: String, proofs: List<TaskDeliveryProof>): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val proofArray = JSONArray()
        proofs.forEach { proof ->
            proofArray.put(JSONObject().apply {
                put("id", proof.id)
                put("taskId", proof.taskId)
                put("type", proof.type.name)
                put("imageUri", proof.imageUri)
                put("imageUrl", proof.imageUrl ?: "")
                put("description", proof.description)
                put("createdAt", proof.createdAt)
                // location is written only when present, so proofs without one omit the key, while
                // a null imageUrl is still sent as an empty string.
                proof.location?.let { put("location", it) }
            })
        }

        val proofJson = JSONObject().apply {
            // The array is stored as text, not nested: two proofs give {"proofs":"[{...},{...}]"},
            // so the proofs value is a JSON string rather than a JSON array. An empty list still
            // sends "[]".
            put("proofs", proofArray.toString())
        }

        Log.d("DeliveryTaskRepository", "★★★ 更新任务凭证: taskId=$taskId, proofs=${proofArray.length()}个, json=$proofJson")

        val request = Request.Builder()
            .url("https://sync-backend.example/api/tasks/$taskId")
            .patch(proofJson.toString().toRequestBody("application/json".toMediaType()))
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        val body = response.body?.string()

        Log.d("DeliveryTaskRepository", "★★★ 凭证更新响应: code=${response.code}, body=$body")

        if (response.isSuccessful) {
            Log.i("DeliveryTaskRepository", "★★★ 任务凭证更新成功: taskId=$taskId")
            Result.success(Unit)
        } else {
            Log.e("DeliveryTaskRepository", "★★★ 任务凭证更新失败: code=${response.code}, body=$body")
            // The failure carries only the status code; the response body is visible only in the
            // log lines above.
            Result.failure(Exception("更新失败: ${response.code}"))
        }
    } catch (e: Exception) {
        Log.e("DeliveryTaskRepository", "★★★ 更新任务凭证异常", e)
        Result.failure(e)
    }
}
