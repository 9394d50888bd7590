package com.caldaria.merchant.data.api

import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.DeliveryStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 更新配送批号状态 */
suspend fun updateDeliveryBatchStatus(
    orderId: String,
    batchId: String,
    status: DeliveryStatus,
    confirmNegativeWarehouseStock: Boolean
): ApiSyncService.DeliveryStatusUpdateResult = withContext(Dispatchers.IO) {
    try {
        val json = JSONObject().apply {
            put("status", status.name)
            put("operatedBy", MerchantApplication.currentUserDisplayName)
            put("confirmNegativeWarehouseStock", confirmNegativeWarehouseStock)
        }
        val request = Request.Builder()
            .url("https://merchant-api.example/api/orders/$orderId/delivery-batches/$batchId/status")
            .post(json.toString().toRequestBody(ApiSyncService.JSON))
            .build()
        // use closes the response on both the success and error paths.
        ApiConfig.httpClient.newCall(request).execute().use { response ->
            val responseText = response.body?.string().orEmpty()
            if (response.isSuccessful) {
                ApiSyncService.DeliveryStatusUpdateResult(true, "配送状态和库房库存已同步")
            } else {
                // Uses the server's "error" field; unparseable or blank text falls back to the
                // status-code message.
                val message = runCatching {
                    JSONObject(responseText).optString("error").takeIf { it.isNotBlank() }
                }.getOrNull() ?: "配送状态更新失败（${response.code}）"
                // Stock confirmation is requested only for HTTP 409 with a message containing
                // "确认后".
                ApiSyncService.DeliveryStatusUpdateResult(
                    success = false,
                    message = message,
                    requiresStockConfirmation = response.code == 409 && message.contains("确认后")
                )
            }
        }
    } catch (e: Throwable) {
        // Any exception becomes a failed result instead of propagating to the caller.
        ApiSyncService.DeliveryStatusUpdateResult(false, "网络连接失败，库存未发生变化")
    }
}
