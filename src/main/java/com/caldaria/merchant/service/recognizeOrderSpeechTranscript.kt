package com.caldaria.merchant.service

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 语音转写结果的订单结构化复用入口。
 *
 * 这一层只负责把已经得到的 ASR transcript 交给文本结构化链路。
 */
suspend fun SparkImageRecognitionService.recognizeOrderSpeech(
    transcript: String,
    catalogHints: List<String> = emptyList()
): OrderRecognitionResult = withContext(Dispatchers.IO) {
    try {
        // A blank transcript returns a failure result without calling the structuring step.
        if (transcript.isBlank()) {
            OrderRecognitionResult(success = false, errorMessage = "语音内容为空")
        } else {
            Log.d("ImageRecognition", "开始整理语音订单草稿: $transcript")
            // 结构化结果中保留原始 transcript
            structureOrderText(transcript, catalogHints).copy(transcript = transcript)
        }
    } catch (e: Exception) {
        Log.e("ImageRecognition", "语音订单整理失败: ${e.message}", e)
        // The failure result still carries the transcript, so callers can show what was heard even
        // when structuring throws.
        OrderRecognitionResult(
            success = false,
            transcript = transcript,
            errorMessage = "识别失败: ${e.message}"
        )
    }
}
