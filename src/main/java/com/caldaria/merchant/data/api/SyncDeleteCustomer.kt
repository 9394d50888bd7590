package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.data.api.ApiSyncService.SyncResult
import com.caldaria.merchant.data.repository.CustomerRepository
import okhttp3.Request
import org.json.JSONObject

/**
 * 同步删除客户
 */
internal suspend fun syncDeleteCustomer(customerId: String): SyncResult {
    // Read before the request so its updatedAt can acknowledge the outbox entry; unfiltered so a
    // customer already marked deleted is still found.
    val pendingCustomer = CustomerRepository.getAllCustomersUnfiltered().firstOrNull { it.id == customerId }
    return try {
        val request = Request.Builder()
            .url("https://api.merchant.example/api/customers/$customerId")
            .delete()
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        when {
            response.isSuccessful -> {
                pendingCustomer?.let {
                    UnifiedSyncOutbox.acknowledgeAsync("CUSTOMER", customerId, it.updatedAt)
                }
                Log.d("ApiSyncService", "客户删除同步成功: $customerId")
                SyncResult(true, "客户删除同步成功")
            }
            // The server refused because the customer has orders, so the local record is undeleted
            // with a fresh updatedAt.
            response.code == 409 -> {
                val body = response.body?.string()
                val message = runCatching {
                    JSONObject(body ?: "").optString("error")
                }.getOrNull()
                pendingCustomer?.let {
                    CustomerRepository.updateCustomer(
                        it.copy(updatedAt = System.currentTimeMillis(), isDeleted = false),
                        false
                    )
                    // Acknowledged with the updatedAt from before the restore, so it matches the
                    // queued delete, not the restored record.
                    UnifiedSyncOutbox.acknowledgeAsync("CUSTOMER", customerId, it.updatedAt)
                }
                Log.w("ApiSyncService", "客户存在关联订单，服务端已阻止删除: $customerId")
                // Callers detect this case by the CUSTOMER_HAS_ORDERS: prefix.
                SyncResult(false, "CUSTOMER_HAS_ORDERS:${message ?: "该客户存在关联订单"}")
            }
            else -> {
                val body = response.body?.string()
                val message = runCatching {
                    JSONObject(body ?: "").optString("error")
                }.getOrNull()
                Log.e("ApiSyncService", "客户删除同步失败: ${response.code}")
                SyncResult(false, message ?: "客户删除同步失败: ${response.code}")
            }
        }
    } catch (e: Exception) {
        Log.e("ApiSyncService", "客户删除同步异常", e)
        SyncResult(false, e.message ?: "未知错误")
    }
}
