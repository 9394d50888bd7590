package com.caldaria.merchant.service

import android.util.Log

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONObject

/**
 * 对已有本地录音文件执行标准语音转写，只返回 transcript。
 */
suspend fun SparkImageRecognitionService.transcribeOrderAudio(
    audioFile: File,
    hotwords: List<String> = emptyList()
): String = withContext(Dispatchers.IO) {
    // A missing file fails with IllegalArgumentException before any network call.
    require(audioFile.exists()) { "录音文件不存在" }

    // The file is always labelled audio/wav. The prompt part is added only when
    // buildSpeechHintPrompt returns non-null.
    val requestBody = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("model", "glm-asr-2512")
        .addFormDataPart(
            "file",
            audioFile.name,
            audioFile.asRequestBody("audio/wav".toMediaType())
        )
        .apply {
            // 热词以 prompt 提示词的形式传入
            buildSpeechHintPrompt(hotwords)?.let { prompt ->
                addFormDataPart("prompt", prompt)
            }
        }
        .build()

    // No Content-Type header is set here, because the multipart body supplies its own with the
    // boundary.
    val request = Request.Builder()
        .url("https://open.bigmodel.cn/api/paas/v4/audio/transcriptions")
        .addHeader("Authorization", "Bearer ${SparkImageRecognitionService.apiKey}")
        .post(requestBody)
        .build()

    SparkImageRecognitionService.uploadHttpClient.newCall(request).execute().use { response ->
        val responseBody = response.body?.string().orEmpty()
        Log.d("ImageRecognition", "语音转写响应: ${responseBody.take(500)}")

        if (!response.isSuccessful) {
            throw IllegalStateException("语音识别失败: ${response.code} - $responseBody")
        }

        // A non-JSON body throws JSONException.
        val parsed = JSONObject(responseBody)
        // A missing "text" field gives an empty string, so a blank result throws and callers only
        // get a trimmed, non-blank transcript.
        parsed.optString("text").trim().ifBlank {
            throw IllegalStateException("没有识别到语音内容")
        }
    }
}
