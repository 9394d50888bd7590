package com.caldaria.merchant.service

import android.content.Context
import android.net.Uri
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 根据原始图片文件，在线识别商品信息。
 */
suspend fun SparkImageRecognitionService.recognizeProductImage(
    imageUri: Uri,
    context: Context
): ProductRecognitionResult = withContext(Dispatchers.IO) {
    try {
        Log.d("ImageRecognition", "开始识别商品图片: $imageUri")

        // Local images must first become a vision input the OCR request can use.
        val imageInput = resolveVisionImageInput(
            context = context,
            imageUri = imageUri,
            filePrefix = "product"
        )
        // A null input means no usable image, so OCR is not called.
        if (imageInput == null) {
            ProductRecognitionResult(success = false, errorMessage = "图片上传失败，无法调用AI识别")
        } else {
            requestProductOcr(imageInput)
        }
    } catch (e: Exception) {
        Log.e("ImageRecognition", "识别失败: ${e.message}", e)
        // Exceptions become a failure result instead of propagating to the caller.
        ProductRecognitionResult(success = false, errorMessage = toRecognitionErrorMessage(e))
    }
}
