package com.caldaria.merchant.data.model

import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.repository.ProductRepository

/**
 * Pushes each listed product's current database record to the cloud, one at a time. A product that
 * is missing locally is skipped, an unsuccessful result logs a warning and an exception logs an
 * error. In every one of these cases the loop moves on to the remaining ids.
 */
private suspend fun orderRepositorySyncProductsToCloud1(productIds: Set<String>) {
    for (productId in productIds) {
        try {
            val dbProduct = ProductRepository.getProductById(productId) ?: continue
            val storeResult = ApiSyncService.syncSingleProduct(dbProduct)
            if (!storeResult.success) {
                android.util.Log.w("OrderRepository", "★★★ 商品库存同步失败: productId=$productId, message=${storeResult.message}")
            }
        } catch (e: Exception) {
            android.util.Log.e("OrderRepository", "★★★ 商品库存同步异常: productId=$productId", e)
        }
    }
}
