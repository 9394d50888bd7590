package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.repository.CustomerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

suspend fun syncSingleCustomer(customer: Customer): ApiSyncService.SyncResult = withContext(Dispatchers.IO) {
    // Queued before the avatar upload and push, so a failure at any later step leaves the entry
    // pending or failed.
    UnifiedSyncOutbox.enqueueAsync(
        "CUSTOMER",
        customer.id,
        customer.name,
        customer.updatedAt,
        customer.shopId,
        customer.userId
    )
    try {
        Log.d("ApiSyncService", "★★★ syncSingleCustomer: 原始客户 ${customer.name}, avatarUrl=${customer.avatarUrl}")
        // Deleted customers skip the avatar upload and are sent unchanged.
        val uploadedCustomer = if (customer.isDeleted) customer else ApiSyncService.ensureCustomerAvatarUploaded(customer)
        Log.d("ApiSyncService", "★★★ syncSingleCustomer: 上传后 avatarUrl=${uploadedCustomer.avatarUrl}")
        val array = JSONArray().put(ApiSyncService.toCustomerJson(uploadedCustomer))
        val json = array.toString()
        // Only the first 500 characters are logged.
        Log.d("ApiSyncService", "★★★ syncSingleCustomer: JSON=${json.take(500)}")
        val body = JSONObject().put("customers", array)
        val request = Request.Builder()
            .url("https://sync-api.example/api/sync/push")
            .post(body.toString().toRequestBody(ApiSyncService.JSON))
            .build()
        val response = ApiConfig.httpClient.newCall(request).execute()
        if (response.isSuccessful) {
            // Acknowledged with the original customer's updatedAt, which matches the enqueued
            // entry rather than the uploaded copy.
            UnifiedSyncOutbox.acknowledgeAsync("CUSTOMER", customer.id, customer.updatedAt)
            // The local record is rewritten only when the upload step returned a different
            // customer.
            if (uploadedCustomer != customer) {
                CustomerRepository.updateCustomer(uploadedCustomer, false)
            }
            ApiSyncService.SyncResult(true, "客户同步成功", 1)
        } else {
            UnifiedSyncOutbox.failedAsync("CUSTOMER", customer.id, "HTTP ${response.code}")
            ApiSyncService.SyncResult(false, "同步失败: ${response.code}")
        }
    } catch (e: Exception) {
        Log.e("ApiSyncService", "客户同步异常", e)
        UnifiedSyncOutbox.failedAsync("CUSTOMER", customer.id, e.message ?: "客户同步异常")
        ApiSyncService.SyncResult(false, e.message ?: "未知错误")
    }
}
