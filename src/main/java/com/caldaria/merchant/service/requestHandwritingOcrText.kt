package com.caldaria.merchant.service

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * 根据已上传好的图片 URL，执行一次标准手写 OCR 请求。
 */
suspend fun SparkImageRecognitionService.requestHandwritingOcr(
    imageUrl: String
): String = withContext(Dispatchers.IO) {
    // The image goes in the "file" field as a URL, so it must already be uploaded.
    val requestBody = JSONObject().apply {
        put("model", "glm-ocr")
        put("file", imageUrl)
    }

    val request = Request.Builder()
        .url("https://open.bigmodel.cn/api/paas/v4/layout_parsing")
        .addHeader("Authorization", "Bearer ${SparkImageRecognitionService.apiKey}")
        .addHeader("Content-Type", "application/json")
        .post(requestBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()

    // execute() blocks, which is why this runs on Dispatchers.IO; use closes the response.
    SparkImageRecognitionService.uploadHttpClient.newCall(request).execute().use { response ->
        val responseBody = response.body?.string().orEmpty()
        // Only the first 500 characters are logged.
        Log.d("ImageRecognition", "手写OCR响应: ${responseBody.take(500)}")

        // A non-2xx response throws with the status code and full body.
        if (!response.isSuccessful) {
            throw IllegalStateException("OCR请求失败: ${response.code} - $responseBody")
        }

        SparkImageRecognitionService.parseHandwritingOcrText(responseBody)
    }
}
