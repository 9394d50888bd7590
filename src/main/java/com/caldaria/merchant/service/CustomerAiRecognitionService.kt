/*
 * Turns a photographed customer list into draft customers by checking the image is readable,
 * uploading it to storage and posting its URL as JSON to a recognition endpoint over the shared
 * HTTP client. Any thrown error becomes a failed Result, so callers see the service's message
 * rather than a crash.
 */
package com.caldaria.merchant.service

import android.content.Context
import android.net.Uri
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiStorageService
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object CustomerAiRecognitionService {
    suspend fun recognize(context: Context, imageUri: Uri): Result<List<RecognizedCustomerDraft>> = withContext(Dispatchers.IO) {
        runCatching {
            check(ApiConfig.isConfigured()) { "登录状态已失效，请重新登录后再试" }
            // Make sure the selected image can actually be read before uploading it
            context.contentResolver.openInputStream(imageUri)?.use { input ->
                check(input.read() >= 0) { "无法读取所选图片" }
            } ?: error("无法读取所选图片")

            // Yields "customer_import_<millis>_" plus the first 8 characters of a random UUID.
            val requestId = "customer_import_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
            val imageUrl = ApiStorageService.uploadAiRecognitionImage(imageUri.toString(), requestId)
                ?: error("图片上传失败，请检查网络后重试")
            val payload = JSONObject().put("imageUrl", imageUrl).toString()
            val request = Request.Builder()
                .url("https://ocr-service.example/api/ocr/customers")
                .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            ApiConfig.httpClient.newCall(request).execute().use { response ->
                val bodyText = response.body?.string().orEmpty()
                // A body that is not JSON becomes null instead of throwing, so it reaches the
                // generic message below.
                val json = runCatching { JSONObject(bodyText) }.getOrNull()
                // Fails unless the HTTP status succeeds and "success" is exactly true; after this
                // check json is non-null.
                if (!response.isSuccessful || json?.optBoolean("success") != true) {
                    error(json?.optString("error")?.takeIf { it.isNotBlank() } ?: "客户名单识别服务暂时不可用")
                }
                // A blank modelResponse skips parsing and yields an empty list.
                val modelCustomers = json.optString("modelResponse").takeIf { it.isNotBlank() }
                    ?.let { modelResponse -> parseCustomerModelResponse(modelResponse) }
                    .orEmpty()
                // The raw text is parsed only when the model response produced no customers.
                val customers = modelCustomers.ifEmpty {
                    parseCustomerRawText(json.optString("rawText"))
                }
                if (customers.isEmpty()) error("没有识别到可导入的客户，请拍摄更清晰的名单")
                customers
            }
        }
    }
}

/**
 * Reads a customer list from a photo through the recognition service. A failed recognition is
 * thrown with the service's message.
 */
suspend fun recognizeCustomersFromImage(imageUri: Uri): CustomerRecognitionResult {
    val context = checkNotNull(MerchantApplication.instance) { "应用尚未初始化" }
    // getOrThrow rethrows the exception captured in the Result, keeping its message.
    val drafts = CustomerAiRecognitionService.recognize(context, imageUri).getOrThrow()
    // A draft is kept if it has a name or a phone; five drafts with one lacking both give four
    // customers and rejectedCount 1.
    val (usable, rejected) = drafts.partition { it.name.isNotBlank() || it.phone.isNotBlank() }
    return CustomerRecognitionResult(customers = usable, rejectedCount = rejected.size)
}
