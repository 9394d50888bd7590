package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.api.ApiConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 意见反馈仓库：把反馈内容提交到后端
 */
class FeedbackRepository {

    suspend fun submitFeedback(
        feedbackType: String,
        content: String,
        contactInfo: String?,
        imageUrls: List<String>
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().apply {
                put("type", feedbackType)
                put("content", content)
                put("contactInfo", contactInfo)
                put("images", JSONArray(imageUrls))
            }
            val request = Request.Builder()
                .url("https://merchant-api.example/api/feedback")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            ApiConfig.httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val error = runCatching { JSONObject(response.body?.string().orEmpty()).optString("error") }.getOrNull()
                    throw IllegalStateException(error?.ifBlank { null } ?: "提交失败: ${response.code}")
                }
            }
        }
    }
}
