/*
 * Sends the image URI and task ID to ApiStorageService.uploadDeliveryProof on the IO dispatcher
 * and returns the URL it yields, logging success or failure.
 */
package com.caldaria.merchant.data.repository

import android.content.Context
import android.util.Log

import com.caldaria.merchant.data.api.ApiStorageService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "DeliveryTaskRepository"

/**
 * 上传图片到存储服务，失败时返回 null
 */
suspend fun uploadImageToStorage(
    context: Context,
    imageUri: String,
    taskId: String
): String? = withContext(Dispatchers.IO) {
    try {
        Log.d(TAG, "上传配送凭证图片: taskId=$taskId, imageUri=$imageUri")

        val imageUrl = ApiStorageService.uploadDeliveryProof(
            imageUri,
            taskId
        )

        if (imageUrl != null) {
            Log.d(TAG, "配送凭证图片上传成功: $imageUrl")
        } else {
            Log.e(TAG, "配送凭证图片上传失败")
        }

        imageUrl
    } catch (e: Exception) {
        Log.e(TAG, "上传图片异常", e)
        // A thrown exception is turned into null here, so callers cannot tell it apart from a null
        // returned by the service.
        null
    }
}
