package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.api.ApiSyncService.SyncResult
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.data.repository.StockOutRepository
import com.caldaria.merchant.data.repository.StockRepository
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 清理当前店铺的经营数据，并同步清理本机对应的订单、流水、批次和商品库存。
 */
internal suspend fun clearShopOperationalData(): SyncResult {
    return try {
        if (!ApiConfig.isConfigured()) {
            return SyncResult(false, "用户未登录")
        }
        val request = Request.Builder()
            .url("https://merchant-api.example/api/sync/clear-shop-data")
            .post("{}".toRequestBody(ApiSyncService.JSON))
            .build()
        val response = ApiConfig.httpClient.newCall(request).execute()
        val responseBody = response.body?.string().orEmpty()

        if (!response.isSuccessful) {
            // A blank error body counts as {}. A non-JSON body throws, and its exception message
            // is returned instead.
            val errorBody = JSONObject(responseBody.ifBlank { "{}" })
            return SyncResult(false, errorBody.optString("error", "清理失败"))
        }

        // Local data is cleared only after the server confirms the clear.
        val currentShopId = MerchantApplication.getCurrentShopId()
        val localProducts = ProductRepository.getAllProducts()
        val now = System.currentTimeMillis()

        /** 按店铺清理或过滤本机订单、流水、批次及商品库存。 */
        OrderRepository.clearOrdersForShop(currentShopId)
        // Delivery batches are rebuilt from non-deleted orders outside the current shop. With no
        // shop id, all non-deleted orders are kept.
        DeliveryRepository.syncBatchesFromOrders(
            OrderRepository.getAllOrdersUnfiltered().filterNot { it.isDeleted }.filter { order ->
                currentShopId.isNullOrBlank() || order.shopId != currentShopId
            }
        )
        StockRepository.replaceRecordsForShop(currentShopId, emptyList())
        PurchaseBatchRepository.replaceBatchesForShop(currentShopId, emptyList())
        StockOutRepository.clearRecordsForShop(currentShopId)

        // Every local product, not only the current shop's, is reset to zero stock with one shared
        // timestamp.
        localProducts.forEach { product ->
            ProductRepository.updateProduct(
                product.copy(stock = 0, lastStockInAt = null, stockUpdatedAt = now, updatedAt = now)
            )
        }

        val stats = JSONObject(responseBody.ifBlank { "{}" })
        // Server counts are summed, and productsCount falls back to the local product count. For
        // example, 3+2+10+1 with 4 local products gives 20.
        val deletedCount = stats.optInt("ordersCount", 0) +
            stats.optInt("tasksCount", 0) +
            stats.optInt("stockRecordsCount", 0) +
            stats.optInt("purchaseBatchesCount", 0) +
            stats.optInt("productsCount", localProducts.size)
        SyncResult(true, "店铺经营数据清理成功", deletedCount)
    } catch (e: Exception) {
        Log.e("ApiSyncService", "店铺经营数据清理异常", e)
        SyncResult(false, e.message ?: "未知错误")
    }
}
