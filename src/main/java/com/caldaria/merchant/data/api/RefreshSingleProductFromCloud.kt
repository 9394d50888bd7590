package com.caldaria.merchant.data.api

import android.util.Log

import com.caldaria.merchant.data.repository.ProductRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * 从云端刷新单个商品，只用云端的库存相关字段覆盖本地已有商品
 */
suspend fun refreshSingleProductFromCloud(productId: String): ApiSyncService.SyncResult =
    withContext(Dispatchers.IO) {
        try {
            if (!ApiConfig.isConfigured()) return@withContext ApiSyncService.SyncResult(false, "用户未登录")
            val response = ApiConfig.httpClient.newCall(
                Request.Builder()
                    .url("https://merchant-api.example/api/products/$productId")
                    .get()
                    .build()
            ).execute()
            // The body can be read only once, so it is read before the status check.
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                return@withContext ApiSyncService.SyncResult(false, "刷新库存失败: ${response.code}")
            }
            // 服务器返回单个商品对象，包装为数组后复用批量解析
            val singleObject = JSONObject(body)
            val wrapped = JSONArray().apply {
                put(singleObject)
            }
            // A null result means the parser rejected the object.
            val remoteProduct = ApiSyncService.parseProducts(wrapped).firstOrNull()
                ?: return@withContext ApiSyncService.SyncResult(false, "服务器返回的商品数据无效")
            // The lookup uses the parsed id, not the requested productId.
            val currentLocal = ProductRepository.getProductById(remoteProduct.id)
            // With no local copy, the whole remote product is stored.
            val merged = if (currentLocal != null) {
                // Only stock, cost and timestamp fields come from the cloud. updatedAt never moves
                // backwards: local 200 and remote 150 keep 200.
                currentLocal.copy(
                    stock = remoteProduct.stock,
                    orderStock = remoteProduct.orderStock,
                    costPrice = remoteProduct.costPrice,
                    updatedAt = maxOf(currentLocal.updatedAt, remoteProduct.updatedAt),
                    stockUpdatedAt = remoteProduct.stockUpdatedAt
                )
            } else remoteProduct
            ProductRepository.updateProductFromSync(merged)
            ApiSyncService.SyncResult(true, "库存已刷新", 1)
        } catch (e: Exception) {
            Log.e("ApiSyncService", "刷新单个商品失败: productId=$productId", e)
            ApiSyncService.SyncResult(false, e.message ?: "刷新库存失败")
        }
    }
