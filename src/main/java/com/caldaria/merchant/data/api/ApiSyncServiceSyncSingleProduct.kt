package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.repository.ProductRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun syncSingleProductResult(product: Product): ApiSyncService.SyncResult = withContext(Dispatchers.IO) {
    // Recorded before the try, so a pending outbox entry exists even if the push throws. Every
    // later path either acknowledges it or marks it failed.
    UnifiedSyncOutbox.enqueueAsync(
        entityType = "PRODUCT",
        entityId = product.id,
        payloadHash = product.name,
        clientUpdatedAtEpochMillis = product.updatedAt,
        shopId = product.shopId,
        userId = product.userId
    )
    try {
        val token = ApiConfig.accessToken
        Log.d("ApiSyncService", "★★★ syncSingleProduct: 开始同步产品 ${product.name}")
        Log.d("ApiSyncService", "★★★ syncSingleProduct: token=${token?.let { "***" }}..., isConfigured=${ApiConfig.isConfigured()}")
        Log.d("ApiSyncService", "★★★ syncSingleProduct: imageUri=${product.imageUri}, imageUrl=${product.imageUrl}")

        // 已删除的产品跳过图片上传
        val uploadedProduct = if (product.isDeleted) product else ApiSyncService.ensureProductImageUploaded(product)
        Log.d("ApiSyncService", "★★★ syncSingleProduct: 上传后 imageUrl=${uploadedProduct.imageUrl}")

        val items = JSONArray()
        items.put(uploadedProduct.toProductSyncJson())
        val bodyJson = items.toString()
        Log.d("ApiSyncService", "★★★ syncSingleProduct: JSON=${bodyJson.take(500)}")

        val json = JSONObject()
        // The endpoint takes a batch, so a single product is still wrapped as {"products": [ ...
        // ]}.
        json.put("products", items)

        val request = Request.Builder()
            .url("https://merchant-api.example/api/sync/push")
            .post(json.toString().toRequestBody(ApiSyncService.JSON))
            .build()

        val response = ApiSyncService.executeSyncPushWithRetry(request)
        // The body can be read only once, so it is kept here for both the log and the failure
        // message.
        val body = response.body?.string()
        Log.d("ApiSyncService", "★★★ syncSingleProduct: 响应=${response.code}, body=$body")

        if (response.isSuccessful) {
            // Acknowledges with the same updatedAt that was enqueued above.
            ProductRepository.updateProductFromSync(uploadedProduct, product.updatedAt)
            UnifiedSyncOutbox.acknowledgeAsync("PRODUCT", product.id, product.updatedAt)
            Log.d("ApiSyncService", "★★★ syncSingleProduct: 服务端已确认 product=${product.id}")
            ApiSyncService.SyncResult(true, "产品同步成功", 1)
        } else {
            // A null body leaves the text after the status empty, and the stored text is capped at
            // 220 characters.
            val message = "HTTP ${response.code}: ${body.orEmpty().take(220)}"
            UnifiedSyncOutbox.failedAsync("PRODUCT", product.id, message)
            ApiSyncService.SyncResult(false, "同步失败: ${response.code}")
        }
    } catch (e: Exception) {
        Log.e("ApiSyncService", "产品同步异常", e)
        UnifiedSyncOutbox.failedAsync("PRODUCT", product.id, e.message ?: "产品同步异常")
        ApiSyncService.SyncResult(false, e.message ?: "未知错误")
    }
}
