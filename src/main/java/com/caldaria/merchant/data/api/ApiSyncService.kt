package com.caldaria.merchant.data.api

import android.util.Log

import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.AgriServiceRepository
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.NoteRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.utils.SharedPrefsHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * API 统一同步服务
 */
object ApiSyncService {
    private const val TAG = "ApiSyncService"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * totalPulled is the sum of the per-section counts and stays 0 on any failure.
     */
    data class SyncResult(
        val success: Boolean,
        val message: String,
        val totalPulled: Int = 0,
    )

    private fun isSessionToken(value: String?): Boolean = value?.trim()?.startsWith("session:") == true

    private fun isUsableShopId(value: String?): Boolean {
        // Blank ids, the literal "default_shop" and ids with a "session:" or "fallback:" prefix
        // all count as unusable; the prefix check runs on the trimmed value.
        val trimmed = value?.trim()?.takeIf { it.isNotBlank() && it != "default_shop" } ?: return false
        return !trimmed.startsWith("session:") && !trimmed.startsWith("fallback:")
    }

    private fun isUsableCloudOperator(value: String?): Boolean {
        val trimmed = value?.trim()?.takeIf { it.isNotBlank() } ?: return false
        return !trimmed.startsWith("session:") && !trimmed.startsWith("fallback:")
    }

    /**
     * Returns null for a JSON null, an empty string, the texts "null" or "undefined" in any case,
     * and for "session:" or "fallback:" prefixes, so placeholders never pass as real ids.
     */
    private fun JSONObject.optSafeString(name: String): String? {
        if (isNull(name)) return null
        val raw = optString(name).trim()
        return raw.takeIf {
            it.isNotEmpty() &&
                    !it.equals("null", ignoreCase = true) &&
                    !it.equals("undefined", ignoreCase = true) &&
                    !it.startsWith("session:", ignoreCase = true) &&
                    !it.startsWith("fallback:", ignoreCase = true)
        }
    }

    /**
     * The first non-blank candidate wins, in the listed order; null when there is no app context
     * or every candidate is blank.
     */
    private fun inferredLegacyPurchaseOwnerId(): String? =
        MerchantApplication.getAppContext()
            ?.let { context ->
                listOf(
                    SharedPrefsHelper.getCurrentShopOwnerUserId(context),
                    CloudSyncService.getLastSyncProviderUserId(context),
                    CloudSyncService.getLastSyncAnchorUserId(context),
                    CloudSyncService.getLastSyncShopOwnerUserId(context),
                    CloudSyncService.getSyncUserId(context),
                ).firstNotNullOfOrNull { candidate ->
                    candidate?.trim()?.takeIf { it.isNotEmpty() }
                }
            }

    /**
     * Keys are tried in order and the first value above 1e-7 wins. With names ("qty", "quantity")
     * and {"qty":"0","quantity":"2.5"}, the result is 2.5. If nothing qualifies, the result is
     * 0.0.
     */
    private fun JSONObject.optPositiveDouble(vararg names: String): Double {
        for (name in names) {
            if (!has(name) || isNull(name)) continue
            val value = when (val raw = opt(name)) {
                is Number -> raw.toDouble()
                is String -> raw.trim()
                    .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
                    ?.toDoubleOrNull()
                else -> raw?.toString()?.trim()?.toDoubleOrNull()
            } ?: continue
            if (value > 0.0000001) return value
        }
        return 0.0
    }

    /**
     * Flat "product_id" beats "productId", and both beat the nested product's "id", then its
     * "_id".
     */
    private fun JSONObject.optPurchaseProductId(nestedProduct: JSONObject?): String? =
        optSafeString("product_id")
            ?: optSafeString("productId")
            ?: nestedProduct?.let { product ->
                product.optSafeString("id")
                    ?: product.optSafeString("_id")
            }

    /**
     * Numbers are truncated by toLong, so 2.9 gives 2 and 0.5 gives 0, which is skipped as not
     * positive.
     */
    private fun JSONObject.optPositiveLong(vararg names: String): Long {
        for (name in names) {
            if (!has(name) || isNull(name)) continue
            val value = when (val raw = opt(name)) {
                is Number -> raw.toLong()
                is String -> raw.trim()
                    .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
                    ?.toLongOrNull()
                else -> raw?.toString()?.trim()?.toLongOrNull()
            } ?: continue
            if (value > 0L) return value
        }
        return 0L
    }

    /**
     * 从云端拉取全量数据并与本地安全合并
     *
     * 服务端返回的格式为：
     * { products: [...], customers: [...], orders: [...], notes: [...], agriServiceCases: [...] }
     */
    suspend fun pullAllData(): SyncResult = withContext(Dispatchers.IO) {
        try {
            if (!ApiConfig.isConfigured()) {
                return@withContext SyncResult(false, "用户未登录")
            }

            val userId = MerchantApplication.currentUserId
            val shopId = MerchantApplication.currentShopId

            Log.d(TAG, "★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★")
            Log.d(TAG, "★★★ pullAllData 开始 ★★★")
            Log.d(TAG, "★★★ 当前用户ID: $userId")
            Log.d(TAG, "★★★ 当前店铺ID: $shopId")
            Log.d(TAG, "★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★")

            val body = JSONObject().apply {
                put("includeProducts", true)
                put("includeCustomers", true)
                put("includeOrders", true)
                put("includeNotes", true)
                put("includeAgriServiceCases", true)
            }

            val request = Request.Builder()
                .url("https://sync.example/api/sync/pull")
                .post(body.toString().toRequestBody(JSON))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()

            if (!response.isSuccessful) {
                val errBody = response.body?.string() ?: "未知错误"
                Log.e(TAG, "拉取失败: $errBody")
                return@withContext SyncResult(false, errBody)
            }

            // A missing body parses as an empty object, so every section below is replaced with an
            // empty list.
            val responseBody = response.body?.string() ?: "{}"
            val json = JSONObject(responseBody)

            var total = 0

            // 解析产品
            val productsArray = json.optJSONArray("products") ?: JSONArray()
            val products = parseProducts(productsArray)
            Log.d(TAG, "★★★ 从云端拉取到 ${products.size} 个产品")
            // Ids with product outbox entries still pending are handed to the merge; entries with
            // blank ids are dropped.
            val pendingProductIds = UnifiedSyncOutbox.pendingForCurrentScopeAsync()
                .asSequence()
                .filter { it.type in setOf("PRODUCT_CREATE", "PRODUCT_UPDATE", "PRODUCT_DELETE") && it.entityId.isNotBlank() }
                .map { it.entityId }
                .toSet()
            val mergedProducts = mergePulledProductsForShop(shopId, products, pendingProductIds)
            val activeProducts = mergedProducts.count { !it.isDeleted }
            ProductRepository.replaceProductsForShop(shopId, mergedProducts)
            // Persists the repository's full unfiltered list, so it must run after the replace
            // above.
            SharedPrefsHelper.saveProducts(ProductRepository.getAllProductsUnfiltered())
            total += activeProducts
            Log.d(TAG, "产品: 已按店铺安全合并，活跃 $activeProducts 条，总计 ${mergedProducts.size} 条")

            // 解析客户
            val customersArray = json.optJSONArray("customers") ?: JSONArray()
            val customers = parseCustomers(customersArray)
            Log.d(TAG, "★★★ 从云端拉取到 ${customers.size} 个客户")
            for (c in customers.take(3)) {
                Log.d(TAG, "★★★   云端客户: ${c.name}, shopId=${c.shopId}, userId=${c.userId}, updatedAt=${c.updatedAt}")
            }
            // 同一 id 只保留最新的一条
            val mergedCustomers = (
                customers.sortedByDescending { it.updatedAt }
                    .distinctBy { it.id }
            )
            val activeCustomers = mergedCustomers.count { !it.isDeleted }
            CustomerRepository.replaceCustomersForShop(shopId, mergedCustomers)
            SharedPrefsHelper.saveCustomers(CustomerRepository.getAllCustomersUnfiltered())
            total += activeCustomers
            Log.d(TAG, "客户: 已按店铺权威替换，活跃 $activeCustomers 条，总计 ${mergedCustomers.size} 条")

            // 解析订单（含墓碑）
            val ordersArray = json.optJSONArray("orders") ?: JSONArray()
            val orders = parseOrders(ordersArray)
            Log.d(TAG, "★★★ 从云端拉取到 ${orders.size} 个订单")
            val deletedCount = orders.count { it.isDeleted }
            // Only "ORDER" entries count here, and blank ids are not filtered out, unlike the
            // product outbox filter.
            val pendingOrderIds = UnifiedSyncOutbox.pendingForCurrentScopeAsync()
                .filter { it.type == "ORDER" }
                .map { it.entityId }
                .toSet()
            // The merge sees all local orders unfiltered, not just this shop's.
            val mergedOrders = mergePulledOrdersForShop(orders, OrderRepository.getAllOrdersUnfiltered(), pendingOrderIds)
            OrderRepository.replaceOrdersForShop(shopId, mergedOrders, showDeleted = false)
            // Unlike the other sections, orders add every pulled row, tombstones included.
            total += orders.size
            val activeOrderCount = mergedOrders.count { !it.isDeleted }
            Log.d(TAG, "订单: 已按云端权威替换，活跃 $activeOrderCount 条，墓碑 $deletedCount 条，待上传 ${pendingOrderIds.size} 条")
            // Delivery batches are rebuilt only from orders that are not deleted.
            DeliveryRepository.syncBatchesFromOrders(mergedOrders.filter { !it.isDeleted })

            // 解析入库批次
            val purchaseBatches = pullPurchaseBatchesFromCloud(shopId)
            PurchaseBatchRepository.replaceBatchesForShop(shopId, purchaseBatches, preservePending = true)
            total += purchaseBatches.size
            Log.d(TAG, "入库批次: 已从云端恢复 ${purchaseBatches.size} 条")

            val stockRecords = pullStockRecordsFromCloud(shopId)
            StockRepository.replaceRecordsForShop(shopId, stockRecords)
            total += stockRecords.size
            Log.d(TAG, "库存记录: 已从云端恢复 ${stockRecords.size} 条")

            // 拉取入库批次与库存记录后重算历史订单的开单库存
            val repairedOrders = OrderRepository.reconcileHistoricalOrderInventory(showLog = false)
            if (repairedOrders > 0) Log.d(TAG, "订单: 已结合配送流水重算 $repairedOrders 个商品的开单库存")

            // 解析记事本
            val notesArray = json.optJSONArray("notes") ?: JSONArray()
            val notes = parseNotes(notesArray)
            NoteRepository.replaceNotesForShop(shopId, notes)
            val activeNotes = notes.count { !it.isDeleted }
            total += activeNotes
            Log.d(TAG, "记事本: 已从云端恢复 $activeNotes 条")

            // 解析农技服务中心病例
            val agriCasesArray = json.optJSONArray("agriServiceCases") ?: JSONArray()
            val agriCases = parseAgriServiceCases(agriCasesArray)
            AgriServiceRepository.mergeCloudCases(agriCases)
            val activeAgriCases = agriCases.count { !it.isDeleted }
            total += activeAgriCases
            Log.d(TAG, "农技服务: 已从云端恢复 $activeAgriCases 条")

            SyncResult(true, "拉取成功", total)
        } catch (e: Exception) {
            Log.e(TAG, "拉取异常", e)
            SyncResult(false, e.message ?: "未知错误")
        }
    }

}
