package com.caldaria.merchant.data.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Any non-2xx reply gives a false result carrying the HTTP code; network and other exceptions are
 * caught and returned as a false result with their message.
 */
internal suspend fun syncDeleteProduct(productId: String): ApiSyncService.SyncResult = withContext(Dispatchers.IO) {
    try {
        val requestBuilder = Request.Builder()
            .url("https://sync-server.example/api/products/$productId")
            .delete()
        
        val response = ApiConfig.httpClient.newCall(requestBuilder.build()).execute()
        
        if (response.isSuccessful) {
            Log.d("ApiSyncService", "商品删除同步成功: $productId")
            ApiSyncService.SyncResult(true, "商品删除同步成功")
        } else {
            Log.e("ApiSyncService", "商品删除同步失败: ${response.code}")
            ApiSyncService.SyncResult(false, "商品删除同步失败: ${response.code}")
        }
    } catch (e: Exception) {
        Log.e("ApiSyncService", "商品删除同步异常", e)
        ApiSyncService.SyncResult(false, e.message ?: "未知错误")
    }
}
