/*
 * Uploads the proof's image on the IO dispatcher through uploadImageToStorage, then returns a copy
 * of the proof pointing at the server URL. Every outcome is wrapped in a Result. A null URL and
 * any thrown exception both become a failure instead of propagating.
 */
package com.caldaria.merchant.data.repository

import android.content.Context
import android.util.Log

import com.caldaria.merchant.data.model.TaskDeliveryProof

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "DeliveryTaskRepository"

/**
 * 上传配送凭证：先上传图片，再用服务器返回的 URL 更新凭证
 */
suspend fun uploadDeliveryProof(
    context: Context,
    proof: TaskDeliveryProof
): Result<TaskDeliveryProof> = withContext(Dispatchers.IO) {
    try {
        Log.d(TAG, "开始上传配送凭证: taskId=${proof.taskId}, imageUri=${proof.imageUri}")

        // 1. 上传图片到服务器
        val imageUrl = uploadImageToStorage(context, proof.imageUri, proof.taskId)

        // uploadImageToStorage has already logged and swallowed its own errors, so null is the
        // only failure signal it gives here.
        if (imageUrl == null) {
            Log.e(TAG, "图片上传失败")
            return@withContext Result.failure(Exception("图片上传失败"))
        }

        Log.d(TAG, "图片上传成功: $imageUrl")

        // 2. 更新凭证对象，使用真实的 URL
        var updatedProof = proof.copy(
            imageUrl = imageUrl,  // 服务器返回的访问 URL
            imageUri = imageUrl   // 同时更新 URI 为服务器 URL
        )

        Log.i(TAG, "配送凭证图片上传成功: ${updatedProof.id}, imageUrl=$imageUrl")

        // Both imageUrl and imageUri in the returned copy hold the server URL, so the local URI
        // survives only in the original proof.
        Result.success(updatedProof)
    } catch (e: Exception) {
        Log.e(TAG, "上传配送凭证异常", e)
        Result.failure(e)
    }
}
