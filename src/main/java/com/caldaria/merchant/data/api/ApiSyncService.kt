/*
 * Keeps the merchant app's local repositories and the sync backend in step, using blocking OkHttp
 * calls with org.json bodies. Pulls fetch a JSON document or list and turn it into models with the
 * parse* functions. They merge it with local data, keep records still pending in
 * UnifiedSyncOutbox, and replace the current shop's records in the repositories. Pushes first
 * upload local media, then serialize with the to*Json helpers and acknowledge or fail outbox
 * entries by HTTP result; most single-record pushes enqueue their entry before the request, so a
 * failure stays pending. flushPendingProductSyncs replays those entries, and the auto-sync loop
 * runs it before each full pull every 15 seconds.
 */
package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.model.AgriServiceProductUsage
import com.caldaria.merchant.data.model.AgriServiceRecord
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Note
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderOperationLog
import com.caldaria.merchant.data.model.OrderPaymentRecord
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OrderSnapshot
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.PaperReceipt
import com.caldaria.merchant.data.model.PaymentMethod
import com.caldaria.merchant.data.model.PaymentStatus
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.data.model.RestockRecord
import com.caldaria.merchant.data.model.ReturnProof
import com.caldaria.merchant.data.model.ReturnRecord
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.StockOutRecord
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.model.StockRecordItem
import com.caldaria.merchant.data.model.WarehouseStock
import com.caldaria.merchant.data.model.parseOrderOperationLogs
import com.caldaria.merchant.data.model.parseOrderSnapshots
import com.caldaria.merchant.data.model.toOrderOperationLogJsonArray
import com.caldaria.merchant.data.model.toOrderSnapshotJsonArray
import com.caldaria.merchant.data.model.withNormalizedPayments
import com.caldaria.merchant.data.model.withResolvedDeliveryBatchPrices
import com.caldaria.merchant.data.repository.AgriServiceRepository
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.NoteRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.data.repository.StockOutRepository
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.utils.SharedPrefsHelper
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * API 统一同步服务
 * 管理本地数据与服务端的双向同步
 *
 * Each public suspend entry point moves its work onto Dispatchers.IO, so callers may invoke them
 * from the main thread; the private *OnIo helpers assume they are already on IO.
 */
object ApiSyncService {
    private const val TAG = "ApiSyncService"
    /**
     * Media type attached to every JSON request body built in this object; the charset parameter
     * declares the body as UTF-8, since names, units and messages carry Chinese text.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Returns true only when the trimmed value begins with the session: prefix; null, or any text
     * before the prefix, gives false. The prefix test is case-sensitive, unlike the one in
     * optSafeString.
     */
    private fun isSessionToken(value: String?): Boolean = value?.trim()?.startsWith("session:") == true

    /**
     * A shop id is usable when, after trimming, it is non-blank, is not the default_shop
     * placeholder and carries neither the session: nor the fallback: prefix. Examples: null, blank
     * and " default_shop " give false; "fallback:7" gives false; " s1 " gives true.
     */
    private fun isUsableShopId(value: String?): Boolean {
        val trimmed = value?.trim()?.takeIf { it.isNotBlank() && it != "default_shop" } ?: return false
        return !trimmed.startsWith("session:") && !trimmed.startsWith("fallback:")
    }

    /**
     * Same prefix checks as isUsableShopId but without the default_shop exclusion, so an operator
     * value equal to default_shop still counts as usable. Prefix tests here are case-sensitive.
     */
    private fun isUsableCloudOperator(value: String?): Boolean {
        val trimmed = value?.trim()?.takeIf { it.isNotBlank() } ?: return false
        return !trimmed.startsWith("session:") && !trimmed.startsWith("fallback:")
    }

    /**
     * isNull is true both for an absent key and for JSON null, so the first check covers missing
     * fields. After trimming, empty text, the words null or undefined in any case, and values
     * starting with session: or fallback: ignoring case are all rejected. Example: "  Abc " gives
     * "Abc"; "NULL" gives null; "Session:x" gives null.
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
     * Returns the first strictly positive number found under the given keys, checked in order,
     * accepting JSON numbers, numeric strings and anything whose text parses. Absent, null, blank,
     * unparseable and non-positive values move on to the next key. Example with keys (unitCost,
     * cost) and {unitCost: "0", cost: 12.5}: "0" parses to 0.0, fails the threshold, and 12.5 is
     * returned. If no key qualifies the result is 0.0, so a caller cannot tell a missing value
     * from zero.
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
            // A value must exceed 0.0000001 to be taken, so 1e-9 is skipped exactly like 0.0 and
            // like negative numbers.
            if (value > 0.0000001) return value
        }
        return 0.0
    }

    /**
     * Looks for a product id in this order: product_id, then productId on this object, then id and
     * _id on the nested product object. Each goes through optSafeString, so placeholder values
     * such as null or session: strings fall through to the next source. Returns null when
     * nestedProduct is null and neither top-level key yields a value.
     */
    private fun JSONObject.optPurchaseProductId(nestedProduct: JSONObject?): String? =
        optSafeString("product_id")
            ?: optSafeString("productId")
            ?: nestedProduct?.let { product ->
                product.optSafeString("id")
                    ?: product.optSafeString("_id")
            }

    /**
     * Long counterpart of optPositiveDouble: the first key whose value converts to a Long above
     * zero wins, otherwise 0L. JSON numbers are truncated by toLong, so 2.9 becomes 2, while the
     * string "2.9" fails toLongOrNull and is skipped. Example: {a: "abc", b: -3} with keys (a, b)
     * gives 0L.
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
        // Steps run in a fixed order, each replacing one repository: products, customers, orders,
        // purchase batches, stock records, notes, agri service cases. Customers are stored before
        // orders are parsed, so the phone lookup inside parseOrders sees the pulled customers.
        // Orders are replaced without inventory reconciliation, which runs once batches and stock
        // records are in place. An exception anywhere, including from the batch or stock-record
        // pulls, ends with a failure result while the earlier steps stay applied.
        try {
            // Without a configured API session the pull stops before any request, and no local
            // data is touched.
            if (!ApiConfig.isConfigured()) {
                return@withContext SyncResult(false, "用户未登录")
            }

            val userId = MerchantApplication.getCurrentUserId()
            val shopId = MerchantApplication.getCurrentShopId()

            Log.d(TAG, "★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★")
            Log.d(TAG, "★★★ pullAllData 开始 ★★★")
            Log.d(TAG, "★★★ 当前用户ID: $userId")
            Log.d(TAG, "★★★ 当前店铺ID: $shopId")
            Log.d(TAG, "★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★")

            // All five include flags are true here; pullOrdersOnly sends a smaller set of flags to
            // the same kind of pull request.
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

            // execute blocks until the response arrives; the surrounding withContext keeps that
            // wait off the caller's thread.
            val response = ApiConfig.httpClient.newCall(request).execute()

            // On a non-2xx status the raw error body becomes the result message and nothing is
            // merged or replaced.
            if (!response.isSuccessful) {
                val errBody = response.body?.string() ?: "未知错误"
                Log.e(TAG, "拉取失败: $errBody")
                return@withContext SyncResult(false, errBody)
            }

            // A missing body is read as an empty object, so every optJSONArray below falls back to
            // an empty array and each shop list is replaced with only what the merge rules keep
            // from local data.
            val responseBody = response.body?.string() ?: "{}"
            val json = JSONObject(responseBody)

            // Running count returned in SyncResult.count: active products, active customers, every
            // pulled order including tombstones, all pulled purchase batches and stock records,
            // active notes and active agri cases.
            var total = 0

            // 解析产品
            val productsArray = json.optJSONArray("products") ?: JSONArray()
            val products = parseProducts(productsArray)
            Log.d(TAG, "★★★ 从云端拉取到 ${products.size} 个产品")
            // Ids of PRODUCT entries still waiting in the outbox for this scope, with blank ids
            // dropped. The merge keeps local data for these ids so a pull does not overwrite an
            // edit that has not reached the server.
            val pendingProductIds = UnifiedSyncOutbox.pendingForCurrentScopeAsync()
                .asSequence()
                .filter { it.type == "PRODUCT" && it.entityId.isNotBlank() }
                .map { it.entityId }
                .toSet()
            // Per id: a pending product present on both sides has its field groups merged, a cloud
            // product is otherwise taken as pulled, a pending local-only product is kept, and a
            // local product that is neither pending nor pulled is dropped.
            val mergedProducts = mergePulledProductsForShop(shopId, products, pendingProductIds)
            val activeProducts = mergedProducts.count { !it.isDeleted }
            // Replace first, then persist the unfiltered repository contents, so products of other
            // shops held in memory are written to storage as well.
            ProductRepository.replaceProductsForShop(shopId, mergedProducts)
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
            // Customers get no outbox check: after keeping the newest copy per id, the pulled list
            // replaces the shop's customers directly, and then the whole unfiltered list is saved.
            CustomerRepository.replaceCustomersForShop(shopId, mergedCustomers)
            SharedPrefsHelper.saveCustomers(CustomerRepository.getAllCustomersUnfiltered())
            total += activeCustomers
            Log.d(TAG, "客户: 已按店铺权威替换，活跃 $activeCustomers 条，总计 ${mergedCustomers.size} 条")

            // 解析订单（含墓碑）
            val ordersArray = json.optJSONArray("orders") ?: JSONArray()
            // Parsing may already hand deleted delivery batch ids to DeliveryRepository and reads
            // the customers stored just above to fill in missing phone numbers.
            val orders = parseOrders(ordersArray)
            Log.d(TAG, "★★★ 从云端拉取到 ${orders.size} 个订单")
            val deletedCount = orders.count { it.isDeleted }
            // ORDER entries pending for this scope; mergePulledOrdersForShop keeps the local copy
            // for these unless the cloud copy is a tombstone.
            val pendingOrderIds = UnifiedSyncOutbox.pendingForCurrentScopeAsync()
                .filter { it.type == "ORDER" }
                .map { it.entityId }
                .toSet()
            val mergedOrders = mergePulledOrdersForShop(orders, OrderRepository.getAllOrdersUnfiltered(), pendingOrderIds)
            // reconcileInventory = false defers stock reconciliation until purchase batches and
            // stock records are replaced below; reconcileHistoricalOrderInventory then runs once
            // on the complete data.
            OrderRepository.replaceOrdersForShop(shopId, mergedOrders, reconcileInventory = false)
            // Unlike the other entity types, this count uses the pulled list, not the merged one,
            // and includes tombstones.
            total += orders.size
            val activeOrderCount = mergedOrders.count { !it.isDeleted }
            Log.d(TAG, "订单: 已按云端权威替换，活跃 $activeOrderCount 条，墓碑 $deletedCount 条，待上传 ${pendingOrderIds.size} 条")
            // Only non-deleted merged orders are handed to
            // DeliveryRepository.syncBatchesFromOrders.
            DeliveryRepository.syncBatchesFromOrders(mergedOrders.filter { !it.isDeleted })

            // 解析入库批次
            val purchaseBatches = pullPurchaseBatchesFromCloudOnIo(shopId)
            // pullPurchaseBatchesFromCloudOnIo throws on HTTP failure instead of returning a
            // result, so a failed batch pull skips notes and agri cases and ends in the catch.
            // When the session is not configured it returns an empty list, which is then passed to
            // replaceBatchesForShop under the preserveLocalNewer rule.
            PurchaseBatchRepository.replaceBatchesForShop(shopId, purchaseBatches, preserveLocalNewer = true)
            total += purchaseBatches.size
            Log.d(TAG, "入库批次: 已从云端恢复 ${purchaseBatches.size} 条")

            // Same contract as the batch pull: throws on HTTP failure, and an unconfigured session
            // yields an empty list that replaces the shop's stock records.
            val stockRecords = pullStockRecordsFromCloudOnIo(shopId)
            StockRepository.replaceRecordsForShop(shopId, stockRecords)
            total += stockRecords.size
            Log.d(TAG, "库存记录: 已从云端恢复 ${stockRecords.size} 条")

            // 拉取入库批次与库存记录后重算历史订单的开单库存
            val repairedOrders = OrderRepository.reconcileHistoricalOrderInventory()
            // repairedOrders is the number of products whose order-time stock was recalculated; it
            // is only logged and does not enter total.
            if (repairedOrders > 0) Log.d(TAG, "订单: 已结合配送流水重算 $repairedOrders 个商品的开单库存")

            // 解析记事本
            val notesArray = json.optJSONArray("notes") ?: JSONArray()
            val notes = parseNotes(notesArray)
            // Notes replace the shop's notes as pulled, tombstones included, with no outbox check.
            NoteRepository.replaceNotesForShop(shopId, notes)
            val activeNotes = notes.count { !it.isDeleted }
            total += activeNotes
            Log.d(TAG, "记事本: 已从云端恢复 $activeNotes 条")

            // 解析农技服务中心病例
            val agriCasesArray = json.optJSONArray("agriServiceCases") ?: JSONArray()
            val agriCases = parseAgriServiceCases(agriCasesArray)
            // Agri cases go through mergeCloudCases rather than a shop-wide replace, so the
            // repository decides how pulled cases combine with local ones.
            AgriServiceRepository.mergeCloudCases(agriCases)
            val activeAgriCases = agriCases.count { !it.isDeleted }
            total += activeAgriCases
            Log.d(TAG, "农技服务: 已从云端恢复 $activeAgriCases 条")

            // Success message with the summed total, which mixes active counts and all-record
            // counts as listed for total.
            SyncResult(true, "拉取成功", total)
        } catch (e: Exception) {
            Log.e(TAG, "拉取异常", e)
            // The exception message becomes the result text; with no message a generic
            // unknown-error text is used.
            SyncResult(false, e.message ?: "未知错误")
        }
    }

    /**
     * Pause between auto-sync cycles in milliseconds; autoSyncLoop waits this long before its
     * first cycle too.
     */
    private const val AUTO_SYNC_INTERVAL_MS = 15000L

    /**
     * Handle of the running auto-sync coroutine; stopAutoSync cancels it and sets it back to null.
     */
    private var autoSyncJob: Job? = null
    /**
     * Receives realtime events. It is read again for each event, so clearing it in
     * stopRealtimeSync stops delivery without touching the collector coroutine.
     */
    private var dataChangeCallback: ((DataChangeEvent) -> Unit)? = null
    /**
     * Volatile because it is written by callers of startAutoSync and stopAutoSync and read by the
     * loop running on the IO scope, so the loop sees the stop flag.
     */
    @Volatile
    private var isAutoSyncEnabled = false
    /**
     * Single realtime connection used by startRealtimeSync, stopRealtimeSync, isRealtimeConnected
     * and both collector functions.
     */
    private val realtimeService = RealtimeService()

    // Retries only on transient gateway/server errors, with a linearly growing delay.
    private suspend fun executeSyncPushWithRetry(request: Request, maxAttempts: Int = 3): Response {
        // Example with maxAttempts 3 and a server that keeps answering 503: attempt 1 fails and
        // waits 350 ms, attempt 2 fails and waits 700 ms, attempt 3 returns its 503 response to
        // the caller. A 404 or any 2xx returns at once. An IOException from execute is not caught
        // here and escapes on that attempt. The returned response stays open, so callers must read
        // or close its body.
        var attempt = 1
        while (true) {
            val response = ApiConfig.httpClient.newCall(request).execute()
            if (response.code !in setOf(500, 502, 503, 504) || attempt >= maxAttempts) {
                return response
            }
            Log.w(TAG, "同步服务暂时异常 HTTP ${response.code}，准备第 ${attempt + 1} 次重试")
            // The discarded response is closed before the next call so its connection and body are
            // released.
            response.close()
            delay(attempt * 350L)
            attempt++
        }
    }

    // Shop scope wins when known; otherwise falls back to matching by user.
    private fun matchesCurrentScope(
        entityShopId: String?,
        entityUserId: String?,
        currentShopId: String?,
        currentUserId: String?
    ): Boolean {
        // Examples with currentShop s1 and currentUser u1: entity (s1, any user) matches; (blank
        // shop, u1) matches; (s2, u1) does not, because a different shop id outweighs the user;
        // (blank shop, u2) does not.
        if (!currentShopId.isNullOrBlank()) {
            if (entityShopId == currentShopId) {
                return true
            }
            return entityShopId.isNullOrBlank() &&
                !currentUserId.isNullOrBlank() &&
                entityUserId == currentUserId
        }
        // With no shop selected the entity's user decides: the same user, or no user at all,
        // matches. Example with currentUser u1: entity user u1 or blank matches, u2 does not.
        if (!currentUserId.isNullOrBlank()) {
            return entityUserId == currentUserId || entityUserId.isNullOrBlank()
        }
        // With neither shop nor user known nothing is in scope, so callers that filter with this
        // upload or replay nothing.
        return false
    }

    /**
     * Looser than matchesCurrentScope and ignores users: only an entity naming a different,
     * non-blank shop is excluded, and with no current shop every entity passes. Example with
     * current shop s1: s1 and blank pass, s2 fails.
     */
    private fun matchesCurrentShop(entityShopId: String?, currentShopId: String?): Boolean {
        if (!currentShopId.isNullOrBlank() && entityShopId != currentShopId && !entityShopId.isNullOrBlank()) {
            return false
        }
        return true
    }

    /**
     * Stores the callback and opens the connection, then launches two coroutines on scope: one
     * forwards each realtime event to whatever callback is current, the other runs a full
     * pullAllData so local data is refreshed as the stream starts.
     */
    fun startRealtimeSync(onDataChange: (DataChangeEvent) -> Unit) {
        dataChangeCallback = onDataChange
        realtimeService.connect()
        scope.launch {
            realtimeService.events.collect { event ->
                dataChangeCallback?.invoke(event)
            }
        }
        scope.launch {
            pullAllData()
        }
    }

    /**
     * Disconnects first and then drops the callback; any event the flow still emits afterwards
     * reaches no callback.
     */
    fun stopRealtimeSync() {
        realtimeService.disconnect()
        dataChangeCallback = null
    }

    /**
     * A second call while running only logs. The flag is set before launching, so autoSyncLoop
     * finds it true on its first check.
     */
    fun startAutoSync() {
        if (isAutoSyncEnabled) {
            Log.d(TAG, "自动同步已在运行中")
            return
        }
        isAutoSyncEnabled = true
        autoSyncJob = scope.launch {
            autoSyncLoop()
        }
    }

    /**
     * Clearing the flag ends the loop at its next check, and cancel interrupts a pending delay at
     * once; the loop rethrows the resulting CancellationException.
     */
    fun stopAutoSync() {
        isAutoSyncEnabled = false
        autoSyncJob?.cancel()
        autoSyncJob = null
        Log.d(TAG, "★★★ 自动同步服务已停止 ★★★")
    }

    /**
     * Counts pending outbox entries before pulling, times the pull, then reports result, pending
     * count and duration through GovernanceApiService. The pull result is returned unchanged
     * whatever the report does.
     */
    suspend fun syncNow(): SyncResult {
        Log.d(TAG, "★★★ 立即同步: 开始从服务器拉取数据...")
        val startedAt = System.currentTimeMillis()
        val pendingCount = UnifiedSyncOutbox.pendingForCurrentScopeAsync().size
        val result = pullAllData()
        // Without an application instance the diagnostics report is skipped and the pull result is
        // returned as is.
        val app = MerchantApplication.instance ?: return result
        // Diagnostics reporting must never fail the sync itself.
        runCatching {
            GovernanceApiService.reportSync(app, result, pendingCount, System.currentTimeMillis() - startedAt)
        }.exceptionOrNull()?.let { e ->
            Log.w(TAG, "同步诊断上报失败，不影响业务同步: ${e.javaClass.simpleName}")
        }
        return result
    }

    fun isRealtimeConnected(): Boolean = realtimeService.isConnected()

    // Uploads a local (non-http) product image and stores the remote reference on the product.
    private suspend fun ensureProductImageUploaded(product: Product): Product {
        val localUri = when {
            !product.imageUri.isNullOrBlank() && product.imageUri != "null" &&
                !product.imageUri.startsWith("http") -> product.imageUri
            !product.imageUrl.isNullOrBlank() && product.imageUrl != "null" &&
                !product.imageUrl.startsWith("http") -> product.imageUrl
            else -> null
        }
        if (localUri == null) {
            Log.d(TAG, "产品${product.name}: 无需上传图片 (imageUrl=${product.imageUrl})")
            return product
        }
        Log.d(TAG, "产品${product.name}: 开始上传图片 localUri=$localUri")
        // A null upload result means the upload failed; the product comes back unchanged and keeps
        // its local reference for the next attempt.
        val uploadedUrl = ApiStorageService.uploadProductImage(localUri, product.id)
        if (uploadedUrl == null) {
            Log.e(TAG, "产品${product.name}: 上传失败")
            return product
        }
        Log.d(TAG, "产品${product.name}: 上传成功 url=$uploadedUrl")
        // Both image fields receive the same normalized remote reference; if normalization yields
        // null the raw uploaded value is stored instead.
        val updatedProduct = product.copy(
            imageUri = normalizeRemoteImageReference(uploadedUrl) ?: uploadedUrl,
            imageUrl = normalizeRemoteImageReference(uploadedUrl) ?: uploadedUrl
        )
        // Writes the uploaded reference to ProductRepository with the product's original updatedAt
        // before any push happens, so the local copy carries the remote reference even if the push
        // then fails.
        ProductRepository.updateProductFromSync(updatedProduct, product.updatedAt)
        return updatedProduct
    }

    /**
     * Uploads the customer's avatar if it is a local URI. Returns the customer with the uploaded URL,
     * or the unchanged customer if the avatar is blank, already an HTTP URL, or the upload failed.
     */
    suspend fun ensureCustomerAvatarUploaded(customer: Customer): Customer {
        // Does not write to CustomerRepository: syncSingleCustomer saves the returned copy only
        // after a successful push, while syncAllData only sends it.
        val avatarUrl = customer.avatarUrl
        Log.d("ApiSyncService", "★★★ ensureCustomerAvatarUploaded: 检查头像 localUri=$avatarUrl")

        if (avatarUrl.isNullOrBlank() || avatarUrl == "null") {
            Log.d("ApiSyncService", "★★★ ensureCustomerAvatarUploaded: 头像为空，跳过上传")
            return customer
        }

        if (avatarUrl.startsWith("http")) {
            Log.d("ApiSyncService", "★★★ ensureCustomerAvatarUploaded: 已是HTTP URL，跳过上传")
            return customer
        }

        Log.d("ApiSyncService", "★★★ ensureCustomerAvatarUploaded: 开始上传头像...")
        val uploadedUrl = ApiStorageService.uploadCustomerAvatar(avatarUrl, customer.id)
        Log.d("ApiSyncService", "★★★ ensureCustomerAvatarUploaded: 上传结果 uploadedUrl=$uploadedUrl")

        return if (uploadedUrl != null) {
            val updatedCustomer = customer.copy(avatarUrl = uploadedUrl)
            Log.d("ApiSyncService", "★★★ ensureCustomerAvatarUploaded: 头像URL已更新为 $uploadedUrl")
            updatedCustomer
        } else {
            Log.e("ApiSyncService", "★★★ ensureCustomerAvatarUploaded: 上传失败，保持原URL")
            customer
        }
    }

    // Uploads local media of receipts, batches, returns and payments, then saves the order if it changed
    private suspend fun ensureOrderMediaUploaded(order: Order): Order {
        // Each media kind is handled independently: a value that is non-blank and does not start
        // with http is uploaded under a key built from its kind and id, and a failed upload keeps
        // the local value. The order is saved locally only if something changed, so an order
        // without local media causes no write.
        var updated = order

        // paperReceipts
        if (order.paperReceipts.isNotEmpty()) {
            val updatedReceipts = order.paperReceipts.map { receipt ->
                if (receipt.photoUri.isNotBlank() && !receipt.photoUri.startsWith("http")) {
                    Log.d(TAG, "★★★ 上传纸质票据图片: ${receipt.photoUri}")
                    val serverUrl = ApiStorageService.uploadOrderMedia(
                        receipt.photoUri,
                        "paper_receipt_${receipt.id}"
                    )
                    if (serverUrl != null) {
                        Log.d(TAG, "★★★ 纸质票据上传成功: $serverUrl")
                        receipt.copy(photoUri = serverUrl)
                    } else {
                        Log.e(TAG, "★★★ 纸质票据上传失败")
                        receipt
                    }
                } else receipt
            }
            // Copying from order is correct here because updated still equals order; the later
            // sections copy from updated so earlier changes are kept.
            updated = order.copy(paperReceipts = updatedReceipts)
        }

        // deliveryBatches
        if (order.deliveryBatches.isNotEmpty()) {
            // The customer signature is handled before the proofs and whether or not proofs exist,
            // so a successful upload replaces the local signature reference in both branches.
            val updatedBatches = order.deliveryBatches.map { batch ->
                var b = batch

                // 客户签收图片：无论是否有 deliveryProofs，都要处理，避免持久化 content://
                var sigUrl = batch.signatureImageUrl
                if (!sigUrl.isNullOrBlank() && !sigUrl.startsWith("http")) {
                    val serverSig = ApiStorageService.uploadOrderMedia(
                        sigUrl,
                        "customer_signature_${batch.id}"
                    )
                    if (serverSig != null) sigUrl = serverSig
                }

                if (batch.deliveryProofs.isEmpty()) {
                    b = batch.copy(signatureImageUrl = sigUrl)
                } else {
                    val updatedProofs = batch.deliveryProofs.map { proof ->
                        if (proof.photoUrl.isNotBlank() && !proof.photoUrl.startsWith("http")) {
                            Log.d(TAG, "★★★ 上传配送凭证图片: ${proof.photoUrl}")
                            val serverUrl = ApiStorageService.uploadOrderMedia(
                                proof.photoUrl,
                                "delivery_proof_${proof.id}"
                            )
                            if (serverUrl != null) {
                                Log.d(TAG, "★★★ 配送凭证上传成功: $serverUrl")
                                proof.copy(photoUrl = serverUrl)
                            } else {
                                Log.e(TAG, "★★★ 配送凭证上传失败")
                                proof
                            }
                        } else proof
                    }
                    b = batch.copy(deliveryProofs = updatedProofs, signatureImageUrl = sigUrl)
                }

                b
            }
            updated = updated.copy(deliveryBatches = updatedBatches)
        }

        // returnRecords
        if (order.returnRecords.isNotEmpty()) {
            val updatedReturns = order.returnRecords.map { rr ->
                if (rr.proofs.isNotEmpty()) {
                    val updatedProofs = rr.proofs.map { proof ->
                        if (proof.photoUrl.isNotBlank() && !proof.photoUrl.startsWith("http")) {
                            Log.d(TAG, "★★★ 上传退货凭证图片: ${proof.photoUrl}")
                            val serverUrl = ApiStorageService.uploadOrderMedia(
                                proof.photoUrl,
                                "return_proof_${proof.id}"
                            )
                            if (serverUrl != null) {
                                Log.d(TAG, "★★★ 退货凭证上传成功: $serverUrl")
                                proof.copy(photoUrl = serverUrl)
                            } else {
                                Log.e(TAG, "★★★ 退货凭证上传失败")
                                proof
                            }
                        } else proof
                    }
                    rr.copy(proofs = updatedProofs)
                } else rr
            }
            updated = updated.copy(returnRecords = updatedReturns)
        }

        // paymentRecords（收款截图：若仍是本地 content:///file://，先上传媒体并改为服务端 URL）
        if (order.paymentRecords.isNotEmpty()) {
            val updatedPayments = order.paymentRecords.map { pr ->
                val u = pr.proofUrl
                // Deleted payment records are passed through without uploading their proof.
                if (pr.isDeleted) return@map pr
                if (!u.isNullOrBlank() && !u.startsWith("http")) {
                    ApiStorageService.uploadOrderMedia(u, "payment_proof_${pr.id}")?.let { pr.copy(proofUrl = it) } ?: pr
                } else {
                    pr
                }
            }
            updated = updated.copy(paymentRecords = updatedPayments)
        }

        // Data-class equality detects any replaced URL. The three false flags keep this write from
        // starting another cloud sync, an inventory adjustment or an operation log.
        if (updated != order) {
            OrderRepository.updateOrder(
                updated,
                syncToCloud = false,
                adjustInventory = false,
                recordOperations = false
            )
            Log.d(TAG, "★★★ 已更新本地订单媒体URL")
        }
        return updated
    }

    /**
     * Scope for fire-and-forget work: realtime collectors, the auto-sync loop and product flushes.
     * SupervisorJob keeps one failed child from cancelling the others. It is declared after the
     * members that use it, which works because those members only run after the object has been
     * initialized.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * 解析服务端数据格式为 Product 列表
     */
    internal fun parseProducts(array: JSONArray): List<Product> {
        // Entries that are not objects or lack id or name are logged and skipped, so the result
        // can be shorter than the array. Missing fields take defaults: unit kg, orderStock -1,
        // thresholds 10 and 3, salesStatus ACTIVE, and updatedAt and stockUpdatedAt set to the
        // parse time, which makes an undated pulled product look newest in later merges.
        val products = mutableListOf<Product>()

        for (i in 0 until array.length()) {
            try {
                val obj = array.getJSONObject(i)

                products.add(Product(
                    id = obj.getString("id"),
                    name = obj.getString("name"),
                    description = obj.optString("description", ""),
                    price = obj.optDouble("price", 0.0),
                    unit = obj.optString("unit", "kg"),
                    category = runCatching {
                        // valueOf throws on an unknown name; runCatching turns that into OTHER,
                        // just as unknown pesticide subcategories become null below.
                        ProductCategory.valueOf(obj.optString("category", "OTHER"))
                    }.getOrDefault(ProductCategory.OTHER),
                    pesticideSubcategory = obj.optString("pesticideSubcategory")
                        .takeIf { !it.isNullOrBlank() && it != "null" }
                        ?.let { runCatching { PesticideSubcategory.valueOf(it) }.getOrNull() },
                    seedSubcategory = obj.optString("seedSubcategory")
                        .takeIf { !it.isNullOrBlank() && it != "null" },
                    stock = obj.optInt("stock", 0),
                    orderStock = obj.optInt("orderStock", -1),
                    imageUrl = normalizeRemoteImageReference(obj.optString("imageUrl"))
                        ?: normalizeRemoteImageReference(obj.optString("imageUri")),
                    imageUri = normalizeRemoteImageReference(obj.optString("imageUrl"))
                        ?: normalizeRemoteImageReference(obj.optString("imageUri")),
                    isPopular = obj.optBoolean("isPopular", false),
                    // 农资补充字段
                    productCode = obj.optString("productCode"),
                    specification = obj.optString("specification").takeIf { it.isNotBlank() && it != "null" },
                    weight = obj.optDoubleOrNull("weight"),
                    costPrice = obj.optDoubleOrNull("costPrice"),
                    nutrientContent = obj.optString("nutrientContent").takeIf { it.isNotBlank() },
                    growthCycle = obj.optString("growthCycle").takeIf { it.isNotBlank() && it != "null" },
                    accumulatedTemperature = obj.optString("accumulatedTemperature").takeIf { it.isNotBlank() && it != "null" },
                    brand = obj.optString("brand").takeIf { it.isNotBlank() },
                    registrationNumber = obj.optString("registrationNumber").takeIf { it.isNotBlank() },
                    registrant = obj.optString("registrant").takeIf { it.isNotBlank() },
                    manufacturer = obj.optString("manufacturer").takeIf { it.isNotBlank() && it != "null" },
                    productionLicenseNumber = obj.optString("productionLicenseNumber").takeIf { it.isNotBlank() && it != "null" },
                    applicationScope = obj.optString("applicationScope").takeIf { it.isNotBlank() && it != "null" },
                    salesStatus = obj.optString("salesStatus", "ACTIVE"),
                    baseUnit = obj.optString("baseUnit").takeIf { it.isNotBlank() && it != "null" },
                    outerUnit = obj.optString("outerUnit").takeIf { it.isNotBlank() && it != "null" },
                    unitsPerOuterPackage = if (obj.has("unitsPerOuterPackage") && !obj.isNull("unitsPerOuterPackage")) {
                        // Read only when present and non-null, so an absent key stays null; optInt
                        // turns a non-numeric value into 0.
                        obj.optInt("unitsPerOuterPackage")
                    } else {
                        null
                    },
                    pricePending = obj.optBoolean("pricePending", false),
                    sourceSystem = obj.optString("sourceSystem").takeIf { it.isNotBlank() && it != "null" },
                    importBatchId = obj.optString("importBatchId").takeIf { it.isNotBlank() && it != "null" },
                    activeIngredients = obj.optJSONArray("activeIngredients")?.let { ingredients ->
                        buildList {
                            // Blank ingredients are dropped; a missing array gives an empty list.
                            for (index in 0 until ingredients.length()) {
                                val ingredient = ingredients.optString(index)
                                if (ingredient.isNotBlank()) add(ingredient)
                            }
                        }
                    } ?: emptyList(),
                    totalContent = obj.optString("totalContent").takeIf { it.isNotBlank() },
                    formulation = obj.optString("formulation").takeIf { it.isNotBlank() },
                    toxicity = obj.optString("toxicity").takeIf { it.isNotBlank() },
                    catalogProductId = obj.optString("catalogProductId").takeIf { it.isNotBlank() },
                    catalogVerifiedAt = obj.optLong("catalogVerifiedAt").takeIf { it > 0L },
                    // 库存预警阈值
                    lowStockThreshold = obj.optInt("lowStockThreshold", 10),
                    criticalStockThreshold = obj.optInt("criticalStockThreshold", 3),
                    // 数据隔离字段
                    shopId = obj.optString("shopId"),
                    userId = obj.optString("userId"),
                    updatedAt = obj.optLong("updatedAt", System.currentTimeMillis()),
                    stockUpdatedAt = obj.optLong("stockUpdatedAt", System.currentTimeMillis()),
                    isDeleted = obj.optBoolean("isDeleted", false)
                ))
            } catch (e: Exception) {
                // A failure is logged for that entry only and the loop continues with the next
                // one.
                Log.e(TAG, "解析产品失败: ${e.message}")
            }
        }

        return products
    }

    private fun normalizeRemoteImageReference(reference: String?): String? {
        val value = reference?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: return null
        return when {
            value.startsWith("http://") || value.startsWith("https://") -> value
            value.startsWith("content://") || value.startsWith("file://") -> null
            else -> ApiConfig.getImageUrl(value.trimStart('/'))
        }
    }

    /**
     * 标记产品为待同步
     */
    fun enqueueProductForSync(product: Product) {
        // Records the product in the outbox first, then launches a background flush of every
        // pending entry in the current scope, not just this product. The function returns before
        // the flush runs.
        UnifiedSyncOutbox.enqueue(
            "PRODUCT",
            product.id,
            product.name,
            product.updatedAt,
            product.shopId,
            product.userId
        )
        scope.launch {
            flushPendingProductSyncs()
        }
    }

    /**
     * Both lists are first reduced to the newest copy per id; local products are limited to the
     * shop, or to blank-shop products of the current user, or without a shop to the current user.
     * Per id: pending with both copies merges field groups; a cloud copy otherwise wins; a pending
     * local-only product is kept; anything else is dropped. Example: local P1 not pending with a
     * newer timestamp than cloud P1: the cloud copy still wins, because only pending ids keep
     * local data.
     */
    private fun mergePulledProductsForShop(
        shopId: String?,
        cloudProducts: List<Product>,
        pendingProductIds: Set<String>
    ): List<Product> {
        val currentUserId = MerchantApplication.getCurrentUserId()
        val cloudById = cloudProducts
            .sortedByDescending(Product::updatedAt)
            .distinctBy(Product::id)
            .associateBy(Product::id)
        val localById = ProductRepository.getAllProductsUnfiltered()
            .filter { product ->
                when {
                    !shopId.isNullOrBlank() -> {
                        product.shopId == shopId || (product.shopId.isNullOrBlank() && !currentUserId.isNullOrBlank() && product.userId == currentUserId)
                    }
                    !currentUserId.isNullOrBlank() -> product.userId == currentUserId
                    else -> true
                }
            }
            .sortedByDescending(Product::updatedAt)
            .distinctBy(Product::id)
            .associateBy(Product::id)

        return (cloudById.keys + localById.keys).mapNotNull { productId ->
            val cloudProduct = cloudById[productId]
            val localProduct = localById[productId]
            when {
                cloudProduct != null && localProduct != null && productId in pendingProductIds -> {
                    mergePulledProduct(localProduct, cloudProduct, shopId, currentUserId)
                }
                cloudProduct != null -> {
                    normalizeProductScope(cloudProduct, shopId, currentUserId)
                }
                localProduct != null && productId in pendingProductIds -> {
                    Log.w(TAG, "保留本地待同步商品: ${localProduct.name} (${localProduct.id})")
                    normalizeProductScope(localProduct, shopId, currentUserId)
                }
                else -> null
            }
        }.sortedByDescending(Product::updatedAt)
            .distinctBy(Product::id)
    }

    /**
     * Chooses non-stock fields and stock fields separately by their own timestamps, with ties
     * going to the cloud. Example: cloud updatedAt 200, local 300, cloud stockUpdatedAt 500, local
     * 400: name, price and the other fields come from local, stock, orderStock and costPrice from
     * cloud, and the result carries updatedAt 300 and stockUpdatedAt 500.
     */
    private fun mergePulledProduct(
        localProduct: Product,
        cloudProduct: Product,
        shopId: String?,
        currentUserId: String?
    ): Product {
        val nonStockPayload = if (cloudProduct.updatedAt >= localProduct.updatedAt) {
            cloudProduct
        } else {
            localProduct
        }
        val stockPayload = if (cloudProduct.stockUpdatedAt >= localProduct.stockUpdatedAt) {
            cloudProduct
        } else {
            localProduct
        }

        return normalizeProductScope(
            nonStockPayload.copy(
                stock = stockPayload.stock,
                orderStock = stockPayload.orderStock,
                costPrice = stockPayload.costPrice,
                updatedAt = maxOf(localProduct.updatedAt, cloudProduct.updatedAt),
                stockUpdatedAt = maxOf(localProduct.stockUpdatedAt, cloudProduct.stockUpdatedAt)
            ),
            shopId = shopId,
            currentUserId = currentUserId
        )
    }

    /**
     * Fills a blank shopId or userId with the current values; non-blank values are kept even when
     * they name another shop or user.
     */
    private fun normalizeProductScope(product: Product, shopId: String?, currentUserId: String?): Product {
        return product.copy(
            shopId = product.shopId?.takeIf { it.isNotBlank() } ?: shopId,
            userId = product.userId?.takeIf { it.isNotBlank() } ?: currentUserId
        )
    }

    // ==================== 解析函数 ====================

    /**
     * 解析客户 JSON 数组
     */
    internal fun parseCustomers(arr: JSONArray): List<Customer> {
        // id, name and phone are required; an entry missing one is skipped. Blank or null text for
        // avatarUrl, shopId and userId becomes null, while idCardNumber always ends non-null,
        // empty when absent or the text null. A missing updatedAt takes the parse time.
        val list = mutableListOf<Customer>()
        for (i in 0 until arr.length()) {
            try {
                val obj = arr.getJSONObject(i)
                val tagsArr = obj.optJSONArray("tags")
                val tags = mutableListOf<String>()
                if (tagsArr != null) {
                    // Tags are copied in array order; if reading an element throws, the whole
                    // customer is skipped by the catch below.
                    for (j in 0 until tagsArr.length()) tags.add(tagsArr.getString(j))
                }
                list.add(
                    Customer(
                        id = obj.getString("id"),
                        name = obj.getString("name"),
                        phone = obj.getString("phone"),
                        address = obj.optString("address", ""),
                        type = obj.optString("type", "零售户"),
                        notes = obj.optString("notes", ""),
                        hasDebt = obj.optBoolean("hasDebt", false),
                        avatarUrl = obj.optString("avatarUrl").let { if (it.isBlank() || it == "null") null else it },
                        tags = tags,
                        shopId = obj.optString("shopId").let { if (it.isBlank() || it == "null") null else it },
                        userId = obj.optString("userId").let { if (it.isBlank() || it == "null") null else it },
                        updatedAt = obj.optLong("updatedAt", System.currentTimeMillis()),
                        isDeleted = obj.optBoolean("isDeleted", false),
                        idCardNumber = obj.optString("idCardNumber", "").let { if (it == "null") null else it } ?: ""
                    )
                )
            } catch (e: Exception) {
                Log.e(TAG, "解析客户失败: ${e.message}")
            }
        }
        return list
    }

    /**
     * 解析记事本 JSON 数组
     */
    internal fun parseNotes(arr: JSONArray): List<Note> {
        // Only id is required; title and content default to empty, and createdAt and updatedAt
        // default to the parse time.
        val list = mutableListOf<Note>()
        for (i in 0 until arr.length()) {
            try {
                val obj = arr.getJSONObject(i)
                list.add(
                    Note(
                        id = obj.getString("id"),
                        title = obj.optString("title", ""),
                        content = obj.optString("content", ""),
                        isPinned = obj.optBoolean("isPinned", false),
                        shopId = obj.optString("shopId").let { if (it.isBlank() || it == "null") null else it },
                        userId = obj.optString("userId").let { if (it.isBlank() || it == "null") null else it },
                        createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                        updatedAt = obj.optLong("updatedAt", System.currentTimeMillis()),
                        isDeleted = obj.optBoolean("isDeleted", false)
                    )
                )
            } catch (e: Exception) {
                Log.e(TAG, "解析记事本失败: ${e.message}")
            }
        }
        return list
    }

    /**
     * 解析农技服务 JSON 数组；任一条目（含其记录）解析失败时跳过该条目
     */
    internal fun parseAgriServiceCases(arr: JSONArray): List<AgriServiceCase> {
        // Each case is parsed inside runCatching, so a failing record, for example one without id,
        // makes the whole case null and mapNotNull drops it. status falls back to a fixed default
        // label and a missing records array gives no records.
        return (0 until arr.length()).mapNotNull { index ->
            runCatching {
                val obj = arr.getJSONObject(index)
                val recordsArr = obj.optJSONArray("records") ?: JSONArray()
                AgriServiceCase(
                    id = obj.getString("id"),
                    customerId = obj.optString("customerId"),
                    customerName = obj.optString("customerName"),
                    customerPhone = obj.optString("customerPhone"),
                    customerAddress = obj.optString("customerAddress"),
                    fieldName = obj.optString("fieldName"),
                    cropName = obj.optString("cropName"),
                    cropVariety = obj.optString("cropVariety"),
                    fieldArea = obj.optString("fieldArea"),
                    growthStage = obj.optString("growthStage"),
                    issueType = obj.optString("issueType"),
                    title = obj.optString("title"),
                    status = obj.optString("status", "处理中"),
                    workflowStatus = obj.optString("workflowStatus"),
                    effectStatus = obj.optString("effectStatus"),
                    completenessStatus = obj.optString("completenessStatus"),
                    assigneeName = obj.optString("assigneeName"),
                    nextFollowUpAt = obj.optLong("nextFollowUpAt").takeIf {
                        // optLong returns 0 for an absent key, so absent, JSON null, zero and
                        // negative values all become null.
                        !obj.isNull("nextFollowUpAt") && it > 0L
                    },
                    records = (0 until recordsArr.length()).map { recordIndex ->
                        val recordObj = recordsArr.getJSONObject(recordIndex)
                        // photoTakenAt and updatedAt fall back to serviceTime, which itself reads
                        // 0 when absent.
                        AgriServiceRecord(
                            id = recordObj.getString("id"),
                            serviceTime = recordObj.optLong("serviceTime"),
                            type = recordObj.optString("type", "跟进"),
                            description = recordObj.optString("description"),
                            solution = recordObj.optString("solution"),
                            feedback = recordObj.optString("feedback"),
                            result = recordObj.optString("result", "继续观察"),
                            imageUrls = recordObj.optJSONArray("imageUrls").asStringList(),
                            photos = recordObj.optJSONArray("photos").asAgriServicePhotos(),
                            photoAddress = recordObj.optString("photoAddress"),
                            photoTakenAt = recordObj.optLong("photoTakenAt", recordObj.optLong("serviceTime")),
                            productIds = recordObj.optJSONArray("productIds").asStringList(),
                            productNames = recordObj.optJSONArray("productNames").asStringList(),
                            nodeType = recordObj.optString("nodeType"),
                            operatorName = recordObj.optString("operatorName"),
                            severity = recordObj.optString("severity"),
                            affectedScope = recordObj.optString("affectedScope"),
                            diagnosis = recordObj.optString("diagnosis"),
                            diagnosisBasis = recordObj.optString("diagnosisBasis"),
                            recommendationItems = recordObj.optJSONArray("recommendationItems").asAgriProductUsages(),
                            actualUsageItems = recordObj.optJSONArray("actualUsageItems").asAgriProductUsages(),
                            updatedAt = recordObj.optLong("updatedAt", recordObj.optLong("serviceTime")),
                            isDeleted = recordObj.optBoolean("isDeleted")
                        )
                    },
                    shopId = obj.optString("shopId").let { if (it.isBlank() || it == "null") null else it },
                    userId = obj.optString("userId").let { if (it.isBlank() || it == "null") null else it },
                    createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                    updatedAt = obj.optLong("updatedAt", System.currentTimeMillis()),
                    isDeleted = obj.optBoolean("isDeleted")
                )
            }.onFailure { e ->
                Log.e(TAG, "解析农技服务失败", e)
            }.getOrNull()
        }
    }

    /**
     * A null array gives an empty list; blank entries are dropped and non-string entries are kept
     * as their text form via optString.
     */
    private fun JSONArray?.asStringList(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { index ->
            optString(index).takeIf { it.isNotBlank() }
        }
    }

    /**
     * Entries that are not objects are skipped. A blank id becomes usage-<index>-<productId>, so
     * index 2 with productId p9 gives usage-2-p9. Absent or JSON null quantity and
     * safetyIntervalDays stay null, because isNull also covers missing keys.
     */
    private fun JSONArray?.asAgriProductUsages(): List<com.caldaria.merchant.data.model.AgriServiceProductUsage> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { index ->
            runCatching {
                val obj = getJSONObject(index)
                com.caldaria.merchant.data.model.AgriServiceProductUsage(
                    id = obj.optString("id").ifBlank {
                        "usage-$index-${obj.optString("productId")}"
                    },
                    productId = obj.optString("productId"),
                    productName = obj.optString("productName"),
                    quantity = if (obj.isNull("quantity")) null else obj.optDouble("quantity"),
                    unit = obj.optString("unit"),
                    dosage = obj.optString("dosage"),
                    waterVolume = obj.optString("waterVolume"),
                    serviceArea = obj.optString("serviceArea"),
                    applicationMethod = obj.optString("applicationMethod"),
                    batchNumber = obj.optString("batchNumber"),
                    safetyIntervalDays = if (obj.isNull("safetyIntervalDays")) null else obj.optInt("safetyIntervalDays"),
                    notes = obj.optString("notes"),
                    stockRecordId = obj.optString("stockRecordId").let { if (it.isBlank() || it == "null") null else it }
                )
            }.getOrNull()
        }
    }

    

    /**
     * An entry that is not an object or has no url is skipped. A blank id becomes
     * legacy-<index>-<url>. receivedAtServer is null when absent, JSON null or not positive;
     * addressSource and stage fall back to fixed labels.
     */
    private fun JSONArray?.asAgriServicePhotos(): List<AgriServicePhoto> {
        if (this == null) return emptyList()
        return buildList {
            for (i in 0 until length()) {
                runCatching {
                    val obj = getJSONObject(i)
                    val id = obj.optString("id").ifBlank { "legacy-$i-${obj.optString("url")}" }
                    AgriServicePhoto(
                        id = id,
                        url = obj.getString("url"),
                        capturedAtDevice = obj.optLong("capturedAtDevice"),
                        receivedAtServer = if (obj.isNull("receivedAtServer")) null else obj.optLong("receivedAtServer").takeIf { it > 0L },
                        address = obj.optString("address"),
                        addressSource = obj.optString("addressSource", "SERVICE_ADDRESS"),
                        latitude = if (obj.isNull("latitude")) null else obj.optDouble("latitude"),
                        longitude = if (obj.isNull("longitude")) null else obj.optDouble("longitude"),
                        coordinateType = obj.optString("coordinateType"),
                        isDeleted = obj.optBoolean("isDeleted", false),
                        stage = obj.optString("stage", "UNSPECIFIED")
                    )
                }.getOrNull()?.let(::add)
            }
        }
    }

    // =========================================================================
    // 手动解析专供入库批次的方法
    // =========================================================================
    internal fun parsePurchaseBatches(arr: JSONArray): List<PurchaseBatch> {
        // Only id is required. createdAt is the createdAt field or, when absent, the parse time,
        // and that same value is the default for purchaseDate and updatedAt. unitCost, totalCost,
        // expiryDate and deletedAt are read only when present and non-null.
        val list = mutableListOf<PurchaseBatch>()
        for (i in 0 until arr.length()) {
            try {
                val obj = arr.getJSONObject(i)
                val vImagesArr = obj.optJSONArray("voucherImages") ?: JSONArray()
                val vImages = mutableListOf<String>()
                // Every element is kept, blank ones included, unlike asStringList.
                for (j in 0 until vImagesArr.length()) vImages.add(vImagesArr.optString(j))
                val fallbackTime = obj.optLong("createdAt", System.currentTimeMillis())
                val batch = PurchaseBatch(
                    id = obj.getString("id"),
                    batchNumber = obj.optString("batchNumber", ""),
                    productId = obj.optString("productId", ""),
                    productName = obj.optString("productName", ""),
                    productCode = obj.optString("productCode").takeIf { it.isNotBlank() && it != "null" },
                    quantity = obj.optInt("quantity", 0),
                    unitCost = if (obj.has("unitCost") && !obj.isNull("unitCost")) obj.optDouble("unitCost") else 0.0,
                    totalCost = if (obj.has("totalCost") && !obj.isNull("totalCost")) obj.optDouble("totalCost") else 0.0,
                    remainingQuantity = obj.optInt("remainingQuantity", 0),
                    unit = obj.optString("unit", "袋"),
                    supplierName = obj.optString("supplierName").takeIf { it.isNotBlank() && it != "null" },
                    supplierPhone = obj.optString("supplierPhone").takeIf { it.isNotBlank() && it != "null" },
                    externalOrderNumber = obj.optString("externalOrderNumber").takeIf { it.isNotBlank() && it != "null" },
                    manufacturer = obj.optString("manufacturer").takeIf { it.isNotBlank() && it != "null" },
                    productionLicenseNumber = obj.optString("productionLicenseNumber").takeIf { it.isNotBlank() && it != "null" },
                    specification = obj.optString("specification").takeIf { it.isNotBlank() && it != "null" },
                    productionDateOrLot = obj.optString("productionDateOrLot").takeIf { it.isNotBlank() && it != "null" },
                    sourceSystem = obj.optString("sourceSystem").takeIf { it.isNotBlank() && it != "null" },
                    importBatchId = obj.optString("importBatchId").takeIf { it.isNotBlank() && it != "null" },
                    affectsInventory = obj.optBoolean("affectsInventory", true),
                    purchaseDate = obj.optLong("purchaseDate", fallbackTime),
                    expiryDate = if (obj.has("expiryDate") && !obj.isNull("expiryDate")) obj.optLong("expiryDate") else null,
                    voucherImages = vImages,
                    operatedBy = obj.optString("operatedBy", "系统"),
                    note = obj.optString("note").takeIf { it.isNotBlank() && it != "null" },
                    shopId = obj.optString("shopId").takeIf { it.isNotBlank() && it != "null" },
                    warehouseId = obj.optString("warehouseId").takeIf { it.isNotBlank() && it != "null" },
                    warehouseName = obj.optString("warehouseName").takeIf { it.isNotBlank() && it != "null" },
                    createdAt = fallbackTime,
                    updatedAt = obj.optLong("updatedAt", fallbackTime),
                    isDeleted = obj.optBoolean("isDeleted", false),
                    deletedAt = if (obj.has("deletedAt") && !obj.isNull("deletedAt")) obj.optLong("deletedAt") else null,
                    deletedBy = obj.optString("deletedBy").takeIf { it.isNotBlank() && it != "null" },
                    deleteReason = obj.optString("deleteReason").takeIf { it.isNotBlank() && it != "null" }
                )
                list.add(batch)
            } catch (e: Exception) {
                Log.e(TAG, "解析入库批次失败: ${e.message}")
            }
        }
        return list
    }

    /**
     * Parses the order array from a sync response into Order objects, including each order's
     * details, delivery batches and customer phone fallback. Orders that fail to parse are skipped.
     */
    internal fun parseOrders(array: JSONArray): List<Order> {
        // For each order, items are parsed, then the details value supplies delivery batches,
        // receipts, returns, restocks, payments, snapshots and logs. A details block that fails to
        // parse leaves those lists empty while the order itself is still built. id and orderNumber
        // are required, and the built order passes through withNormalizedPayments and
        // withResolvedDeliveryBatchPrices.
        val orders: MutableList<Order> = mutableListOf()
        for (i in 0 until array.length()) {
            try {
                val orderObj = array.getJSONObject(i)

                // 解析订单明细
                val parsedItems = parseOrderItems(orderObj.optJSONArray("items") ?: JSONArray())

                // 解析 details 字段（包含 deliveryBatches 等所有扩展数据）
                var deliveryBatches = emptyList<DeliveryBatch>()
                var paperReceipts = emptyList<PaperReceipt>()
                var returnRecords = emptyList<ReturnRecord>()
                var restockRecords = emptyList<RestockRecord>()
                var paymentRecords = emptyList<OrderPaymentRecord>()
                var orderSnapshots = emptyList<OrderSnapshot>()
                var orderOperationLogs = emptyList<OrderOperationLog>()
                val detailsValue = orderObj.opt("details")
                val orderNumber = orderObj.optString("orderNumber", "unknown")
                android.util.Log.d("ApiSyncService", "★★★ 订单 $orderNumber 的 details 类型: ${detailsValue?.javaClass?.simpleName}, 值长度: ${detailsValue?.toString()?.length ?: 0}")
                
                // details arrives either as an object or as the string that toOrderJson writes; a
                // blank or null string, or any other type, becomes an empty object.
                if (detailsValue != null) {
                    try {
                        // 兼容处理：可能是 JSONObject 或 String
                        val detailsJson = when (detailsValue) {
                            is JSONObject -> detailsValue
                            is String -> {
                                if (detailsValue.isNotBlank() && detailsValue != "null") {
                                    JSONObject(detailsValue)
                                } else {
                                    JSONObject()
                                }
                            }
                            else -> JSONObject()
                        }
                        
                        val arr = detailsJson.optJSONArray("deliveryBatches")
                        android.util.Log.d("ApiSyncService", "★★★ 订单 $orderNumber: deliveryBatches 数组长度=${arr?.length() ?: 0}")
                        
                        // Deleted batch ids go to DeliveryRepository during parsing, before the
                        // order is built, so they are recorded even if the order later fails to
                        // parse. Blank ids are skipped, and an order without id records nothing.
                        val orderId = orderObj.optString("id")
                        val deletedBatchIds = mutableListOf<String>()
                        val deletedArray = detailsJson.optJSONArray("deletedDeliveryBatchIds")
                        if (deletedArray != null) {
                            for (index in 0 until deletedArray.length()) {
                                val batchId = deletedArray.optString(index).takeIf { it.isNotBlank() }
                                if (batchId != null) {
                                    deletedBatchIds.add(batchId)
                                }
                            }
                        }
                        if (orderId.isNotBlank() && deletedBatchIds.isNotEmpty()) {
                            DeliveryRepository.ingestDeletedBatchIds(orderId, deletedBatchIds)
                        }

                        // Batches whose ids DeliveryRepository holds as deleted are removed,
                        // including ids ingested just above.
                        deliveryBatches = DeliveryRepository.withoutDeletedBatches(parseDeliveryBatches(arr))
                        paperReceipts = parsePaperReceipts(detailsJson.optJSONArray("paperReceipts"))
                        returnRecords = parseReturnRecords(detailsJson.optJSONArray("returnRecords"))
                        restockRecords = parseRestockRecords(detailsJson.optJSONArray("restockRecords"))
                        paymentRecords = parsePaymentRecords(detailsJson.optJSONArray("paymentRecords"))
                        orderSnapshots = parseOrderSnapshots(detailsJson.optJSONArray("snapshots"))
                        orderOperationLogs = parseOrderOperationLogs(detailsJson.optJSONArray("operationLogs"))
                        android.util.Log.d("ApiSyncService", "★★★ 解析订单扩展数据: batches=${deliveryBatches.size}, receipts=${paperReceipts.size}")
                    } catch (e: Exception) {
                        android.util.Log.e("ApiSyncService", "解析订单details失败: ${e.message}", e)
                    }
                } else {
                    android.util.Log.d("ApiSyncService", "★★★ 订单 $orderNumber: details 为 null")
                }

                // 尝试从服务器返回的字段中获取电话，如果为空则从本地客户表查找
                var customerId = orderObj.optString("customerId", "")
                var customerPhone = orderObj.optString("customerPhone", "")

                // 如果电话为空且 customerId 不为空，通过 customerId 从本地客户表查找
                if (customerPhone.isBlank() && customerId.isNotBlank()) {
                    // When the server sends no phone but a customerId, the phone of the local
                    // customer with that id is used; a lookup error is logged and leaves the phone
                    // empty.
                    try {
                        val customers = CustomerRepository.getAllCustomers()
                        val matchedCustomer = customers.find { it.id == customerId }
                        if (matchedCustomer != null) {
                            customerPhone = matchedCustomer.phone
                            android.util.Log.d("ApiSyncService", "★★★ 从客户表补充电话: customerId=$customerId, phone=$customerPhone")
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("ApiSyncService", "从客户表查找电话失败: ${e.message}")
                    }
                }

                // status goes through parseSyncedOrderStatus, and unknown payment status or method
                // fall back to UNPAID and CASH. updatedAt reads 0 when absent. The server's notes
                // field fills remarks, matching what toOrderJson writes.
                orders.add(Order(
                    id = orderObj.getString("id"),
                    orderNumber = orderObj.getString("orderNumber"),
                    customerId = customerId,
                    customerName = orderObj.optString("customerName", ""),
                    customerPhone = customerPhone,
                    address = orderObj.optString("address", ""),
                    items = parsedItems,
                    totalAmount = orderObj.optDouble("totalAmount", 0.0),
                    status = parseSyncedOrderStatus(orderObj.optString("status", "PENDING")),
                    createdAt = parseOrderDate(orderObj.optString("orderDate")),
                    updatedAt = orderObj.optLong("updatedAt"),
                    remarks = orderObj.optString("notes", ""),
                    paymentStatus = runCatching { PaymentStatus.valueOf(orderObj.optString("paymentStatus", "UNPAID")) }.getOrDefault(PaymentStatus.UNPAID),
                    paymentMethod = runCatching { PaymentMethod.valueOf(orderObj.optString("paymentMethod", "CASH")) }.getOrDefault(PaymentMethod.CASH),
                    storeName = orderObj.optString("storeName", ""),
                    payStatus = orderObj.optBoolean("payStatus", false),
                    deliveryBatches = deliveryBatches,
                    paidAmount = orderObj.optDouble("paidAmount", 0.0),
                    paperReceipts = paperReceipts,
                    returnRecords = returnRecords,
                    restockRecords = restockRecords,
                    paymentRecords = paymentRecords,
                    snapshots = orderSnapshots,
                    operationLogs = orderOperationLogs,
                    sourceSystem = orderObj.optString("sourceSystem").takeIf { it.isNotBlank() && it != "null" },
                    externalOrderNumber = orderObj.optString("externalOrderNumber").takeIf { it.isNotBlank() && it != "null" },
                    importBatchId = orderObj.optString("importBatchId").takeIf { it.isNotBlank() && it != "null" },
                    financialVerificationStatus = orderObj.optString("financialVerificationStatus").takeIf { it.isNotBlank() && it != "null" },
                    affectsInventory = orderObj.optBoolean("affectsInventory", true),
                    legacyEmptyDocument = orderObj.optBoolean("legacyEmptyDocument", false),
                    shopId = orderObj.optString("shopId"),
                    userId = orderObj.optString("userId"),
                    isDeleted = orderObj.optBoolean("isDeleted", false)
                ).withNormalizedPayments().withResolvedDeliveryBatchPrices())
            } catch (e: Exception) {
                android.util.Log.e("ApiSyncService", "解析订单失败: ${e.message}")
            }
        }
        return orders
    }

    /**
     * id is required, and every item must be an object or the whole record is skipped. An unknown
     * operationType falls back to INCREMENT. Optional text fields become null when blank or the
     * text null, and a missing timestamp takes the parse time.
     */
    internal fun parseStockRecords(array: JSONArray): List<StockRecord> {
        val list = mutableListOf<StockRecord>()
        for (i in 0 until array.length()) {
            try {
                val obj = array.getJSONObject(i)
                val voucherImagesArr = obj.optJSONArray("voucherImages") ?: JSONArray()
                val voucherImages = mutableListOf<String>()
                for (j in 0 until voucherImagesArr.length()) {
                    voucherImages.add(voucherImagesArr.optString(j))
                }
                val itemsArr = obj.optJSONArray("items") ?: JSONArray()
                val items = mutableListOf<StockRecordItem>()
                for (j in 0 until itemsArr.length()) {
                    val itemObj = itemsArr.getJSONObject(j)
                    items.add(StockRecordItem(
                        productId = itemObj.optString("productId", ""),
                        productName = itemObj.optString("productName", ""),
                        productCode = itemObj.optString("productCode").let { if (it.isNullOrBlank() || it == "null") null else it },
                        quantity = itemObj.optInt("quantity", 0),
                        unit = itemObj.optString("unit", "袋"),
                        unitPrice = if (itemObj.has("unitPrice") && !itemObj.isNull("unitPrice")) itemObj.optDouble("unitPrice") else null
                    ))
                }
                list.add(StockRecord(
                    id = obj.getString("id"),
                    productId = obj.optString("productId", ""),
                    productName = obj.optString("productName", ""),
                    productCode = obj.optString("productCode").let { if (it.isNullOrBlank() || it == "null") null else it },
                    operationType = try { StockOperationType.valueOf(obj.optString("operationType", "INCREMENT")) } catch (e: Exception) { StockOperationType.INCREMENT },
                    quantity = obj.optInt("quantity", 0),
                    beforeQuantity = obj.optInt("beforeQuantity", 0),
                    afterQuantity = obj.optInt("afterQuantity", 0),
                    unit = obj.optString("unit", "袋"),
                    unitPrice = if (obj.has("unitPrice") && !obj.isNull("unitPrice")) obj.optDouble("unitPrice") else null,
                    totalAmount = if (obj.has("totalAmount") && !obj.isNull("totalAmount")) obj.optDouble("totalAmount") else null,
                    operatedBy = obj.optString("operatedBy", "系统"),
                    reason = obj.optString("reason").let { if (it.isNullOrBlank() || it == "null") null else it },
                    batchNumber = obj.optString("batchNumber").let { if (it.isNullOrBlank() || it == "null") null else it },
                    voucherImages = voucherImages,
                    supplierName = obj.optString("supplierName").let { if (it.isNullOrBlank() || it == "null") null else it },
                    timestamp = Instant.ofEpochMilli(obj.optLong("timestamp", System.currentTimeMillis())),
                    note = obj.optString("note").let { if (it.isNullOrBlank() || it == "null") null else it },
                    shopId = obj.optString("shopId").let { if (it.isNullOrBlank() || it == "null") null else it },
                    relatedOrderId = obj.optString("relatedOrderId").let { if (it.isNullOrBlank() || it == "null") null else it },
                    relatedOrderNumber = obj.optString("relatedOrderNumber").let { if (it.isNullOrBlank() || it == "null") null else it },
                    relatedBatchId = obj.optString("relatedBatchId").let { if (it.isNullOrBlank() || it == "null") null else it },
                    relatedBatchNumber = obj.optString("relatedBatchNumber").let { if (it.isNullOrBlank() || it == "null") null else it },
                    warehouseId = obj.optString("warehouseId").let { if (it.isNullOrBlank() || it == "null") null else it },
                    warehouseName = obj.optString("warehouseName").let { if (it.isNullOrBlank() || it == "null") null else it },
                    warehouseBeforeQuantity = if (obj.has("warehouseBeforeQuantity") && !obj.isNull("warehouseBeforeQuantity")) obj.optInt("warehouseBeforeQuantity") else null,
                    warehouseAfterQuantity = if (obj.has("warehouseAfterQuantity") && !obj.isNull("warehouseAfterQuantity")) obj.optInt("warehouseAfterQuantity") else null,
                    transferId = obj.optString("transferId").let { if (it.isNullOrBlank() || it == "null") null else it },
                    items = items
                ))
            } catch (e: Exception) {
                Log.e(TAG, "解析库存记录失败: ${e.message}")
            }
        }
        return list
    }

    // ---- 转换扩展 ----

    internal fun List<Product>.toProductJsonArray(): JSONArray =
        JSONArray().also { arr -> forEach { arr.put(it.toProductSyncJson()) } }

    internal fun List<Customer>.toCustomerJsonArray(): JSONArray =
        JSONArray().also { arr -> forEach { arr.put(it.toCustomerJson()) } }

    /**
     * shopId and avatarUrl are written only when non-null; every other field is always written,
     * tags as a JSON array.
     */
    internal fun Customer.toCustomerJson(): JSONObject = JSONObject().apply {
        put("idCardNumber", this@toCustomerJson.idCardNumber)
        put("id", this@toCustomerJson.id)
        put("name", this@toCustomerJson.name)
        put("phone", this@toCustomerJson.phone)
        put("address", this@toCustomerJson.address)
        put("type", this@toCustomerJson.type)
        put("notes", this@toCustomerJson.notes)
        put("hasDebt", this@toCustomerJson.hasDebt)
        avatarUrl?.let { put("avatarUrl", it) }
        put("tags", JSONArray(this@toCustomerJson.tags))
        shopId?.let { put("shopId", it) }
        put("updatedAt", this@toCustomerJson.updatedAt)
        put("isDeleted", this@toCustomerJson.isDeleted)
    }

    internal fun List<Note>.toNoteJsonArray(): JSONArray =
        JSONArray().also { arr -> forEach { arr.put(it.toNoteJson()) } }

    /**
     * Uses the same field names parseNotes reads, so a note written here parses back with the same
     * values; null shopId and userId are left out.
     */
    internal fun Note.toNoteJson(): JSONObject = JSONObject().apply {
        put("id", this@toNoteJson.id)
        put("title", this@toNoteJson.title)
        put("content", this@toNoteJson.content)
        put("isPinned", this@toNoteJson.isPinned)
        shopId?.let { put("shopId", it) }
        userId?.let { put("userId", it) }
        put("createdAt", this@toNoteJson.createdAt)
        put("updatedAt", this@toNoteJson.updatedAt)
        put("isDeleted", this@toNoteJson.isDeleted)
    }

    // ---- 农技服务转 JSON ----

    internal fun List<AgriServiceCase>.toAgriServiceJsonArray(): JSONArray =
        JSONArray().also { arr -> forEach { arr.put(it.toAgriServiceJson()) } }

    /**
     * Writes the resolved workflow, effect and completeness statuses rather than the stored
     * fields; nextFollowUpAt is written as JSON null when absent, so the key is always present.
     */
    internal fun AgriServiceCase.toAgriServiceJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("customerId", customerId)
        put("customerName", customerName)
        put("customerPhone", customerPhone)
        put("customerAddress", customerAddress)
        put("fieldName", fieldName)
        put("cropName", cropName)
        put("cropVariety", cropVariety)
        put("fieldArea", fieldArea)
        put("growthStage", growthStage)
        put("issueType", issueType)
        put("title", title)
        put("status", status)
        put("workflowStatus", resolvedWorkflowStatus)
        put("effectStatus", resolvedEffectStatus)
        put("completenessStatus", resolvedCompletenessStatus)
        put("assigneeName", assigneeName)
        put("nextFollowUpAt", nextFollowUpAt ?: JSONObject.NULL)
        val recordsArr = JSONArray()
        records.forEach { rec ->
            recordsArr.put(JSONObject().apply {
                put("id", rec.id)
                put("serviceTime", rec.serviceTime)
                put("type", rec.type)
                put("description", rec.description)
                put("solution", rec.solution)
                put("feedback", rec.feedback)
                put("result", rec.result)
                // imageUrls lists the remote URLs of displayPhotos; photos without a remote URL
                // are left out of both imageUrls and photos, so local-only photos are not sent.
                val imageList = rec.displayPhotos.mapNotNull { it.remoteUrl }
                put("imageUrls", JSONArray(imageList))
                put("photos", JSONArray().apply {
                    rec.photos
                        .filter { it.remoteUrl != null }
                        .forEach { photo ->
                            put(JSONObject().apply {
                                put("id", photo.id)
                                put("url", photo.remoteUrl)
                                put("capturedAtDevice", photo.capturedAtDevice)
                                put("receivedAtServer", photo.receivedAtServer ?: JSONObject.NULL)
                                put("address", photo.address)
                                put("addressSource", photo.addressSource)
                                put("latitude", photo.latitude ?: JSONObject.NULL)
                                put("longitude", photo.longitude ?: JSONObject.NULL)
                                put("coordinateType", photo.coordinateType)
                                put("isDeleted", photo.isDeleted)
                                put("stage", photo.stage)
                            })
                        }
                })
                put("photoAddress", rec.photoAddress)
                put("photoTakenAt", rec.photoTakenAt)
                put("productIds", JSONArray(rec.productIds))
                put("productNames", JSONArray(rec.productNames))
                put("nodeType", rec.nodeType)
                put("operatorName", rec.operatorName)
                put("severity", rec.severity)
                put("affectedScope", rec.affectedScope)
                put("diagnosis", rec.diagnosis)
                put("diagnosisBasis", rec.diagnosisBasis)
                put("recommendationItems", rec.recommendationItems.toAgriProductUsageJson())
                put("actualUsageItems", rec.actualUsageItems.toAgriProductUsageJson())
                put("updatedAt", rec.updatedAt)
                put("isDeleted", rec.isDeleted)
            })
        }
        put("records", recordsArr)
        shopId?.let { put("shopId", it) }
        userId?.let { put("userId", it) }
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
        put("isDeleted", isDeleted)
    }

    /**
     * Nullable numbers and stockRecordId are written as JSON null rather than omitted, and
     * asAgriProductUsages reads JSON null back as null.
     */
    private fun List<AgriServiceProductUsage>.toAgriProductUsageJson(): JSONArray =
        JSONArray().also { arr ->
            forEach { usage ->
                arr.put(JSONObject().apply {
                    put("id", usage.id)
                    put("productId", usage.productId)
                    put("productName", usage.productName)
                    put("quantity", usage.quantity ?: JSONObject.NULL)
                    put("unit", usage.unit)
                    put("dosage", usage.dosage)
                    put("waterVolume", usage.waterVolume)
                    put("serviceArea", usage.serviceArea)
                    put("applicationMethod", usage.applicationMethod)
                    put("batchNumber", usage.batchNumber)
                    put("safetyIntervalDays", usage.safetyIntervalDays ?: JSONObject.NULL)
                    put("notes", usage.notes)
                    put("stockRecordId", usage.stockRecordId ?: JSONObject.NULL)
                })
            }
        }

    private fun toPurchaseBatchJsonArray(purchaseBatches: List<PurchaseBatch>): JSONArray {
        return JSONArray().apply {
            purchaseBatches.forEach { put(toPurchaseBatchJson(it)) }
        }
    }

    /**
     * Nullable fields are omitted when null; parsePurchaseBatches then fills them back with null
     * or its defaults.
     */
    private fun toPurchaseBatchJson(purchaseBatch: PurchaseBatch): JSONObject {
        return JSONObject().apply {
            put("id", purchaseBatch.id)
            put("batchNumber", purchaseBatch.batchNumber)
            put("productId", purchaseBatch.productId)
            put("productName", purchaseBatch.productName)
            purchaseBatch.productCode?.let { put("productCode", it) }
            put("quantity", purchaseBatch.quantity)
            put("unitCost", purchaseBatch.unitCost)
            put("totalCost", purchaseBatch.totalCost)
            put("remainingQuantity", purchaseBatch.remainingQuantity)
            put("unit", purchaseBatch.unit)
            purchaseBatch.supplierName?.let { put("supplierName", it) }
            purchaseBatch.supplierPhone?.let { put("supplierPhone", it) }
            purchaseBatch.externalOrderNumber?.let { put("externalOrderNumber", it) }
            purchaseBatch.manufacturer?.let { put("manufacturer", it) }
            purchaseBatch.productionLicenseNumber?.let { put("productionLicenseNumber", it) }
            purchaseBatch.specification?.let { put("specification", it) }
            purchaseBatch.productionDateOrLot?.let { put("productionDateOrLot", it) }
            purchaseBatch.sourceSystem?.let { put("sourceSystem", it) }
            purchaseBatch.importBatchId?.let { put("importBatchId", it) }
            put("affectsInventory", purchaseBatch.affectsInventory)
            put("purchaseDate", purchaseBatch.purchaseDate)
            purchaseBatch.expiryDate?.let { put("expiryDate", it) }
            put("voucherImages", JSONArray(purchaseBatch.voucherImages))
            put("operatedBy", purchaseBatch.operatedBy)
            purchaseBatch.note?.let { put("note", it) }
            purchaseBatch.shopId?.let { put("shopId", it) }
            purchaseBatch.warehouseId?.let { put("warehouseId", it) }
            purchaseBatch.warehouseName?.let { put("warehouseName", it) }
            put("createdAt", purchaseBatch.createdAt)
            put("updatedAt", purchaseBatch.updatedAt)
            put("isDeleted", purchaseBatch.isDeleted)
            purchaseBatch.deletedAt?.let { put("deletedAt", it) }
            purchaseBatch.deletedBy?.let { put("deletedBy", it) }
            purchaseBatch.deleteReason?.let { put("deleteReason", it) }
        }
    }

    private fun toOrderJsonArray(orders: List<Order>): JSONArray {
        return JSONArray().apply {
            orders.forEach { put(toOrderJson(it)) }
        }
    }

    private fun toStockRecordJsonArray(records: List<StockRecord>): JSONArray {
        return JSONArray().apply {
            records.forEach { put(toStockRecordJson(it)) }
        }
    }

    /**
     * Builds the push form of one order. details is nested as a JSON string, which parseOrders
     * accepts alongside an object. A null updatedAt is replaced with the current time.
     */
    private fun toOrderJson(order: Order): JSONObject {
        return JSONObject().apply {
            put("id", order.id)
            put("orderNumber", order.orderNumber)
            order.customerId?.let { put("customerId", it) }
            put("customerName", order.customerName)
            order.customerPhone?.let { put("customerPhone", it) }
            order.storeName?.let { put("storeName", it) }
            order.address?.let { put("address", it) }
            put("totalAmount", order.totalAmount)
            // createdAt is sent as an ISO-8601 instant string under orderDate, which
            // parseOrderDate reads back on pull.
            put("orderDate", java.time.Instant.ofEpochMilli(order.createdAt).toString())
            put("status", order.status.name)
            put("paymentStatus", order.paymentStatus.name)
            put("paymentMethod", order.paymentMethod.name)
            put("payStatus", order.payStatus)
            order.paidAmount?.let { put("paidAmount", it) }
            put("notes", order.remarks)
            put("items", order.items.toOrderItemJsonArray())
            order.sourceSystem?.let { put("sourceSystem", it) }
            order.externalOrderNumber?.let { put("externalOrderNumber", it) }
            order.importBatchId?.let { put("importBatchId", it) }
            order.financialVerificationStatus?.let { put("financialVerificationStatus", it) }
            put("affectsInventory", order.affectsInventory)
            put("legacyEmptyDocument", order.legacyEmptyDocument)
            order.shopId?.let { put("shopId", it) }
            put("updatedAt", order.updatedAt ?: System.currentTimeMillis())
            put("isDeleted", order.isDeleted)
            put("details", JSONObject().apply {
                put("deliveryBatches", order.deliveryBatches.toDeliveryBatchJsonArray())
                /**
                 * 同时上传已删除的 batchId，确保后端能同步「删除」操作；
                 * 读取失败时按空集合处理
                 */
                val unsyncedDeletedIds = runCatching {
                    // Any error while reading deleted batch ids sends an empty list rather than
                    // failing the whole order.
                    DeliveryRepository.deletedBatchIdsForOrder(order.id)
                }.getOrDefault(emptySet())
                put("deletedDeliveryBatchIds", JSONArray(unsyncedDeletedIds.toList()))
                android.util.Log.d("ApiSyncService", "★★★ 订单 ${order.orderNumber} 的批次数: ${order.deliveryBatches.size}, 凭证总数: ${order.deliveryBatches.sumOf { it.deliveryProofs.size }}")
                order.deliveryBatches.forEachIndexed { bi, b ->
                    android.util.Log.d("ApiSyncService", "★★★ 批次[$bi] id=${b.id}, remarks='${b.remarks}', deliveryRemarks='${b.deliveryRemarks}', proofs=${b.deliveryProofs.size}")
                    b.deliveryProofs.forEach { p ->
                        android.util.Log.d("ApiSyncService", "★★★   凭证: id=${p.id}, photoUrl=${p.photoUrl.take(80)}")
                    }
                }
                put("paperReceipts", order.paperReceipts.toPaperReceiptJsonArray())
                put("returnRecords", order.returnRecords.toReturnRecordJsonArray())
                put("restockRecords", order.restockRecords.toRestockRecordJsonArray())
                // Payments are normalized again before serialization, so the pushed records match
                // what withNormalizedPayments produces on pull.
                put("paymentRecords", order.withNormalizedPayments().paymentRecords.toPaymentRecordJsonArray())
                put("snapshots", order.snapshots.toOrderSnapshotJsonArray())
                put("operationLogs", order.operationLogs.toOrderOperationLogJsonArray())
            }.toString())
        }
    }

    /**
     * Mirror of parseStockRecords: the timestamp goes out as epoch milliseconds, nullable fields
     * are omitted when null, and each item keeps its own optional code and price.
     */
    private fun toStockRecordJson(record: StockRecord): JSONObject {
        return JSONObject().apply {
            put("id", record.id)
            put("productId", record.productId)
            put("productName", record.productName)
            record.productCode?.let { put("productCode", it) }
            put("operationType", record.operationType.name)
            put("quantity", record.quantity)
            put("beforeQuantity", record.beforeQuantity)
            put("afterQuantity", record.afterQuantity)
            put("unit", record.unit)
            record.unitPrice?.let { put("unitPrice", it) }
            record.totalAmount?.let { put("totalAmount", it) }
            put("operatedBy", record.operatedBy)
            record.reason?.let { put("reason", it) }
            record.batchNumber?.let { put("batchNumber", it) }
            put("voucherImages", JSONArray(record.voucherImages))
            record.supplierName?.let { put("supplierName", it) }
            put("timestamp", record.timestamp.toEpochMilli())
            record.note?.let { put("note", it) }
            record.shopId?.let { put("shopId", it) }
            record.relatedOrderId?.let { put("relatedOrderId", it) }
            record.relatedOrderNumber?.let { put("relatedOrderNumber", it) }
            record.relatedBatchId?.let { put("relatedBatchId", it) }
            record.relatedBatchNumber?.let { put("relatedBatchNumber", it) }
            record.warehouseId?.let { put("warehouseId", it) }
            record.warehouseName?.let { put("warehouseName", it) }
            record.warehouseBeforeQuantity?.let { put("warehouseBeforeQuantity", it) }
            record.warehouseAfterQuantity?.let { put("warehouseAfterQuantity", it) }
            record.transferId?.let { put("transferId", it) }
            put("items", JSONArray().apply {
                record.items.forEach { item ->
                    put(JSONObject().apply {
                        put("productId", item.productId)
                        put("productName", item.productName)
                        item.productCode?.let { put("productCode", it) }
                        put("quantity", item.quantity)
                        put("unit", item.unit)
                        item.unitPrice?.let { put("unitPrice", it) }
                    })
                }
            })
        }
    }

    // ========== Product/Inventory API Sync ==========

    /**
     * 发货更新结果
     */
    data class DeliveryStatusUpdateResult(
        val success: Boolean,
        val message: String,
        val requiresNegativeConfirmation: Boolean = false
    )

    /**
     * On success product and record hold the server's parsed versions and warehouseStock is set
     * only if the server returned one; on rejection only currentStock may be filled from the error
     * body.
     */
    data class AtomicStockAdjustmentResult(
        val success: Boolean,
        val message: String,
        val product: Product? = null,
        val record: StockRecord? = null,
        val currentStock: Int? = null,
        val warehouseStock: WarehouseStock? = null
    )

    /**
     * ========== 删除同步 API ==========
     */
    suspend fun syncDeleteOrder(orderId: String): SyncResult = syncDeleteOrders(listOf(orderId))

    /**
     * Bulk delete entry point; syncDeleteOrder wraps a single id into a list and calls this.
     */
    suspend fun syncDeleteOrders(orderIds: Collection<String>): SyncResult = withContext(Dispatchers.IO) {
        syncDeleteOrdersOnIo(orderIds)
    }

    suspend fun syncDeleteProduct(productId: String): SyncResult = withContext(Dispatchers.IO) {
        syncDeleteProductOnIo(productId)
    }

    suspend fun syncDeleteCustomer(customerId: String): SyncResult = withContext(Dispatchers.IO) {
        syncDeleteCustomerOnIo(customerId)
    }

    /**
     * 同步单条备注到在线后端
     */
    suspend fun syncSingleNote(note: Note): SyncResult = withContext(Dispatchers.IO) {
        syncSingleNoteOnIo(note)
    }

    /**
     * 同步单条农事服务工单到在线后端
     */
    suspend fun syncSingleAgriServiceCase(asc: AgriServiceCase): SyncResult = withContext(Dispatchers.IO) {
        syncSingleAgriServiceCaseOnIo(asc)
    }

    /**
     * 同步单条出入库记录到在线后端
     */
    suspend fun syncSingleStockRecord(record: StockRecord): SyncResult = withContext(Dispatchers.IO) {
        syncSingleStockRecordOnIo(record)
    }

    /**
     * 从在线后端刷新单个商品库存
     */
    suspend fun refreshSingleProductFromCloud(productId: String): SyncResult = withContext(Dispatchers.IO) {
        refreshSingleProductFromCloudOnIo(productId)
    }

    /**
     * 更新单条出入库记录
     */
    suspend fun updateSingleStockRecord(record: StockRecord): SyncResult = withContext(Dispatchers.IO) {
        // The record argument is not used; the call always returns a failure asking for the record
        // to be reversed and entered again.
        updateSingleStockRecordOnIo()
    }

    /**
     * 删除单条出入库记录
     */
    suspend fun deleteSingleStockRecord(recordId: String): SyncResult = withContext(Dispatchers.IO) {
        // Always fails with a message asking for a compensating reverse record instead of a
        // delete.
        deleteSingleStockRecordOnIo()
    }

    /**
     * 同步出入库记录（上传到后端）
     */
    internal suspend fun syncStockRecords(records: List<StockRecord>): Int = withContext(Dispatchers.IO) {
        syncStockRecordsOnIo(records)
    }

    /**
     * 从服务器拉取出入库记录到本地
     */
    internal suspend fun pullStockRecordsFromCloud(shopId: String): List<StockRecord> = withContext(Dispatchers.IO) {
        pullStockRecordsFromCloudOnIo(shopId)
    }

    /**
     * 同步进货批次到后端（先登记到统一同步发件箱）
     */
    suspend fun syncPurchaseBatch(batch: PurchaseBatch): SyncResult {
        // The outbox entry is written before the request, so a failed or interrupted push leaves
        // it pending for a later replay.
        UnifiedSyncOutbox.enqueueAsync(
            "PURCHASE_BATCH",
            batch.id,
            batch.batchNumber,
            batch.updatedAt,
            batch.shopId
        )
        return withContext(Dispatchers.IO) {
            syncPurchaseBatchOnIo(batch)
        }
    }

    /**
     * 同步出库记录到后端
     */
    suspend fun syncStockOutRecord(record: StockOutRecord): SyncResult = withContext(Dispatchers.IO) {
        syncStockOutRecordOnIo(record)
    }

    /**
     * 同步库存数据（从本地到云端）
     */
    suspend fun syncInventoryData(): SyncResult = withContext(Dispatchers.IO) {
        syncInventoryDataOnIo()
    }

    /**
     * 清空当前店铺在服务器端的业务数据。
     */
    suspend fun clearShopOperationalData(): SyncResult = withContext(Dispatchers.IO) {
        clearShopOperationalDataOnIo()
    }

    // ========== 本地已删除订单ID读取辅助 ==========
    private fun getDeletedOrderIds(): Set<String> {
        // Reads a JSON array of ids from private preferences; a missing application instance,
        // missing key or unparsable JSON gives an empty set.
        return try {
            val prefs = com.caldaria.merchant.MerchantApplication.instance
                ?.getSharedPreferences("deleted_order_ids_prefs", android.content.Context.MODE_PRIVATE)
                ?: return emptySet()
            val json = prefs.getString("deleted_order_ids", "[]") ?: "[]"
            val arr = org.json.JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        } catch (e: Exception) {
            Log.e(TAG, "读取已删除订单ID失败", e)
            emptySet()
        }
    }

    private fun getDeletedProductIds(): Set<String> {
        return try {
            val data = com.caldaria.merchant.data.local.LocalPersistence.readProductData()
            // After migration the result is the union of ids in the unified deleted list and ids
            // of products still flagged deleted; before migration the legacy preferences list is
            // used.
            if (data.migrated) {
                val unified = data.deletedProductIds.map { it.productId }.toSet()
                val legacy = data.products.filter { it.isDeleted }.map { it.id }.toSet()
                return unified + legacy
            }
            val prefs = com.caldaria.merchant.MerchantApplication.instance
                ?.getSharedPreferences("deleted_product_ids", android.content.Context.MODE_PRIVATE)
                ?: return emptySet()
            val json = prefs.getString("deleted_ids", "[]") ?: "[]"
            val arr = org.json.JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        } catch (e: Exception) {
            Log.e(TAG, "读取已删除商品ID失败", e)
            emptySet()
        }
    }

    // ========== 同步结果数据类 ==========

    data class SyncResult(
        val success: Boolean,
        val message: String,
        val count: Int = 0
    )

    /**
     * 同步删除订单到服务器（批量，删除后刷新库存）
     */
    private suspend fun syncDeleteOrdersOnIo(orderIds: Collection<String>): SyncResult = withContext(Dispatchers.IO) {
        try {
            // Ids are trimmed, blank ones dropped and duplicates removed, so [" a ", "a", ""]
            // becomes [a]; an empty result fails without any request.
            val ids = orderIds.map { it.trim() }.filter { it.isNotBlank() }.distinct()
            if (ids.isEmpty()) {
                return@withContext SyncResult(false, "没有可删除的订单")
            }

            val body = JSONObject().apply {
                put("orderIds", JSONArray(ids))
            }

            val requestBuilder = Request.Builder()
                .url("https://sync-server.example/api/orders/bulk-delete")
                .post(body.toString().toRequestBody(JSON))

            // use closes the response on both paths, including the early failure return.
            ApiConfig.httpClient.newCall(requestBuilder.build()).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e("ApiSyncService", "订单删除同步失败: ${response.code}")
                    return@withContext SyncResult(false, "订单删除失败: ${response.code}")
                }
            }

            // After a successful delete a full pull refreshes inventory; if that pull fails the
            // result is a failure even though the server has already deleted the orders.
            val inventorySync = pullAllData()
            if (!inventorySync.success) {
                Log.w("ApiSyncService", "订单已删除，但刷新库存失败: ${inventorySync.message}")
                return@withContext SyncResult(false, "订单已删除，请下拉刷新库存")
            }

            Log.d("ApiSyncService", "订单批量删除同步成功: ${ids.size}张")
            return@withContext SyncResult(true, "订单删除同步成功")
        } catch (e: Exception) {
            Log.e("ApiSyncService", "订单删除同步异常", e)
            return@withContext SyncResult(false, e.message ?: "未知错误")
        }
    }

    private suspend fun syncDeleteProductOnIo(productId: String): SyncResult = withContext(Dispatchers.IO) {
        try {
            val requestBuilder = Request.Builder()
                .url("https://sync-server.example/api/products/$productId")
                .delete()

            val response = ApiConfig.httpClient.newCall(requestBuilder.build()).execute()
            // Closing before checking isSuccessful works because the status code is already held
            // by the response object and no body is read.
            response.close()

            if (response.isSuccessful) {
                Log.d("ApiSyncService", "商品删除同步成功: $productId")
                SyncResult(true, "商品删除同步成功")
            } else {
                Log.e("ApiSyncService", "商品删除同步失败: ${response.code}")
                SyncResult(false, "商品删除同步失败: ${response.code}")
            }
        } catch (e: Exception) {
            Log.e("ApiSyncService", "商品删除同步异常", e)
            SyncResult(false, e.message ?: "未知错误")
        }
    }

    /**
     * 同步删除客户
     */
    private suspend fun syncDeleteCustomerOnIo(customerId: String): SyncResult {
        // Captured before the request; its updatedAt is the version acknowledged in the outbox on
        // success and on conflict.
        val pendingCustomer = CustomerRepository.getAllCustomersUnfiltered().firstOrNull { it.id == customerId }
        return try {
            val request = Request.Builder()
                .url("https://api.merchant.example/api/customers/$customerId")
                .delete()
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            when {
                response.isSuccessful -> {
                    response.close()
                    pendingCustomer?.let {
                        UnifiedSyncOutbox.acknowledgeAsync("CUSTOMER", customerId, it.updatedAt)
                    }
                    Log.d("ApiSyncService", "客户删除同步成功: $customerId")
                    SyncResult(true, "客户删除同步成功")
                }
                // A 409 is handled as the server blocking the delete because of related orders:
                // the local customer is restored as not deleted with a fresh updatedAt and saved
                // without syncing, and the outbox entry is acknowledged with the old version.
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
                        UnifiedSyncOutbox.acknowledgeAsync("CUSTOMER", customerId, it.updatedAt)
                    }
                    Log.w("ApiSyncService", "客户存在关联订单，服务端已阻止删除: $customerId")
                    // The CUSTOMER_HAS_ORDERS: prefix lets callers tell this case from other
                    // failures; the server's error text, or a default, follows it.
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

    /** 同步单个记事本到云端 */
    private suspend fun syncSingleNoteOnIo(note: Note): SyncResult = withContext(Dispatchers.IO) {
        // Enqueued before the configuration check, so a note saved while logged out still waits in
        // the outbox.
        UnifiedSyncOutbox.enqueueAsync("NOTE", note.id, note.displayTitle, note.updatedAt, note.shopId, note.userId)
        try {
            if (!ApiConfig.isConfigured()) return@withContext SyncResult(false, "用户未登录")
            val json = JSONObject().apply {
                put("notes", JSONArray().apply {
                    put(note.toNoteJson())
                })
            }
            val request = Request.Builder()
                .url("https://backend.example/api/sync/push")
                .post(json.toString().toRequestBody(JSON))
                .build()
            // Goes through executeSyncPushWithRetry, so 5xx replies are retried up to three
            // attempts before failing.
            val response = executeSyncPushWithRetry(request)
            if (response.isSuccessful) {
                response.close()
                UnifiedSyncOutbox.acknowledgeAsync("NOTE", note.id, note.updatedAt)
                Log.d(TAG, "记事本同步成功: ${note.id}")
                SyncResult(true, "记事本同步成功", 1)
            } else {
                val errBody = response.body?.string() ?: "未知错误"
                Log.e(TAG, "记事本同步失败: HTTP ${response.code}, 响应: $errBody")
                // The outbox failure reason keeps the status and at most 220 characters of the
                // response body.
                UnifiedSyncOutbox.failedAsync("NOTE", note.id, "HTTP ${response.code}: ${errBody.take(220)}")
                SyncResult(false, "记事本同步失败: ${response.code}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "记事本同步异常", e)
            UnifiedSyncOutbox.failedAsync("NOTE", note.id, e.message ?: "记事本同步异常")
            SyncResult(false, e.message ?: "未知错误")
        }
    }

    private suspend fun syncSingleAgriServiceCaseOnIo(agriServiceCase: AgriServiceCase): SyncResult =
        withContext(Dispatchers.IO) {
            UnifiedSyncOutbox.enqueueAsync(
                "AGRI_SERVICE",
                agriServiceCase.id,
                agriServiceCase.title,
                agriServiceCase.updatedAt,
                agriServiceCase.shopId
            )
            try {
                if (!ApiConfig.isConfigured()) return@withContext SyncResult(false, "用户未登录")
                val body = JSONObject()
                    .put("agriServiceCases", JSONArray().put(agriServiceCase.toAgriServiceJson()))
                    .toString()
                    .toRequestBody(JSON)
                val response = ApiConfig.httpClient.newCall(
                    Request.Builder()
                        .url("https://sync-api.example/api/sync/push")
                        .post(body)
                        .build()
                ).execute()
                // No retry here, unlike notes; the response is closed at once because only its
                // status is used.
                response.close()
                if (response.isSuccessful) {
                    UnifiedSyncOutbox.acknowledgeAsync("AGRI_SERVICE", agriServiceCase.id, agriServiceCase.updatedAt)
                    SyncResult(true, "农技服务同步成功", 1)
                } else {
                    UnifiedSyncOutbox.failedAsync("AGRI_SERVICE", agriServiceCase.id, "HTTP ${response.code}")
                    SyncResult(false, "农技服务同步失败: ${response.code}")
                }
            } catch (e: Exception) {
                Log.e("ApiSyncService", "农技服务同步异常", e)
                UnifiedSyncOutbox.failedAsync("AGRI_SERVICE", agriServiceCase.id, e.message ?: "农技服务同步异常")
                SyncResult(false, e.message ?: "未知错误")
            }
        }

    private suspend fun syncSingleStockRecordOnIo(record: StockRecord): SyncResult = withContext(Dispatchers.IO) {
        // The record's timestamp in epoch milliseconds serves as its outbox version.
        UnifiedSyncOutbox.enqueueAsync(
            "STOCK_RECORD",
            record.id,
            record.productName,
            record.timestamp.toEpochMilli(),
            record.shopId
        )
        try {
            if (!ApiConfig.isConfigured()) {
                return@withContext SyncResult(false, "用户未登录")
            }

            val request = Request.Builder()
                .url("https://merchant-api.example/api/stock-records")
                .post(toStockRecordJson(record).toString().toRequestBody(JSON))
                .build()

            val response = executeSyncPushWithRetry(request)
            if (response.isSuccessful) {
                response.close()
                // Acknowledged without a version argument, the same way syncAllData acknowledges
                // stock records.
                UnifiedSyncOutbox.acknowledgeAsync("STOCK_RECORD", record.id)
                Log.d("ApiSyncService", "库存记录同步成功: ${record.id}")
                SyncResult(true, "库存记录同步成功", 1)
            } else {
                val responseBody = response.body?.string() ?: "未知错误"
                Log.e("ApiSyncService", "库存记录同步失败: HTTP ${response.code}, 响应: $responseBody")
                val message = "HTTP ${response.code}: ${responseBody.take(220)}"
                UnifiedSyncOutbox.failedAsync("STOCK_RECORD", record.id, message)
                SyncResult(false, "库存记录同步失败: ${response.code}")
            }
        } catch (e: Exception) {
            Log.e("ApiSyncService", "库存记录同步异常", e)
            UnifiedSyncOutbox.failedAsync("STOCK_RECORD", record.id, e.message ?: "库存记录同步异常")
            SyncResult(false, e.message ?: "未知错误")
        }
    }

    /**
     * 从云端刷新单个商品，只用云端的库存相关字段覆盖本地已有商品
     */
    private suspend fun refreshSingleProductFromCloudOnIo(productId: String): SyncResult =
        withContext(Dispatchers.IO) {
            try {
                if (!ApiConfig.isConfigured()) return@withContext SyncResult(false, "用户未登录")
                val response = ApiConfig.httpClient.newCall(
                    Request.Builder()
                        .url("https://merchant-api.example/api/products/$productId")
                        .get()
                        .build()
                ).execute()
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return@withContext SyncResult(false, "刷新库存失败: ${response.code}")
                }
                // 服务器返回单个商品对象，包装为数组后复用批量解析
                val singleObject = JSONObject(body)
                // The single product object is wrapped in an array so parseProducts can be reused;
                // an object it cannot parse yields no product and a failure result.
                val wrapped = JSONArray().apply {
                    put(singleObject)
                }
                val remoteProduct = parseProducts(wrapped).firstOrNull()
                    ?: return@withContext SyncResult(false, "服务器返回的商品数据无效")
                val currentLocal = ProductRepository.getProductById(remoteProduct.id)
                // When the product exists locally only stock, orderStock and costPrice come from
                // the server and all other local fields stay. stockUpdatedAt is taken from the
                // server as is, while updatedAt is the larger of the two. A product unknown
                // locally is stored whole.
                val merged = if (currentLocal != null) {
                    currentLocal.copy(
                        stock = remoteProduct.stock,
                        orderStock = remoteProduct.orderStock,
                        costPrice = remoteProduct.costPrice,
                        updatedAt = maxOf(currentLocal.updatedAt, remoteProduct.updatedAt),
                        stockUpdatedAt = remoteProduct.stockUpdatedAt
                    )
                } else remoteProduct
                ProductRepository.updateProductFromSync(merged)
                SyncResult(true, "库存已刷新", 1)
            } catch (e: Exception) {
                Log.e("ApiSyncService", "刷新单个商品失败: productId=$productId", e)
                SyncResult(false, e.message ?: "刷新库存失败")
            }
        }

    /** 库存流水不允许直接修改，始终返回失败结果 */
    private suspend fun updateSingleStockRecordOnIo(): SyncResult = withContext(Dispatchers.IO) {
        SyncResult(false, "库存流水不能直接修改，请撤销原流水后重新录入")
    }

    private suspend fun deleteSingleStockRecordOnIo(): SyncResult {
        return SyncResult(
            success = false,
            message = "库存流水不能直接删除，请使用反向补偿流水撤销"
        )
    }

    /** 批量上传库存变动流水到服务器，返回服务器确认的条数 */
    private suspend fun syncStockRecordsOnIo(records: List<StockRecord>): Int = withContext(Dispatchers.IO) {
        // Throws on HTTP failure instead of returning a result; in syncAllData that skips the
        // acknowledgements and lands in its catch.
        if (records.isEmpty()) return@withContext 0
        val request = Request.Builder()
            .url("https://merchant-api.example/api/stock-records/sync")
            .post(toStockRecordJsonArray(records).toString().toRequestBody(JSON))
            .build()
        val response = ApiConfig.httpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            val err = response.body?.string() ?: "未知错误"
            throw IllegalStateException("库存记录批量同步失败: HTTP ${response.code}, $err")
        }
        val body = response.body?.string().orEmpty().ifBlank { "{}" }
        // Returns the server's total when present, otherwise the number of records sent.
        JSONObject(body).optInt("total", records.size)
    }

    /**
     * 仅从云端拉取库存记录
     */
    private suspend fun pullStockRecordsFromCloudOnIo(shopId: String?): List<StockRecord> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured()) return@withContext emptyList()
        val urlBuilder = StringBuilder("https://merchant-api.example/api/stock-records")
        // The shop id is added as a query parameter only when set; without it the request carries
        // no shop filter.
        if (!shopId.isNullOrBlank()) {
            urlBuilder.append("?shopId=$shopId")
        }

        val request = Request.Builder()
            .url(urlBuilder.toString())
            .get()
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            val error = response.body?.string() ?: "未知错误"
            throw IllegalStateException("库存记录拉取失败: HTTP ${response.code}, $error")
        }

        // Records are read from the records array; a blank body gives an empty list.
        val json = JSONObject(response.body?.string()?.ifBlank { "{}" } ?: "{}")
        parseStockRecords(json.optJSONArray("records") ?: JSONArray())
    }

    /**
     * Sends one batch; success acknowledges the outbox entry with the batch's updatedAt, and
     * failure records the status code or exception message.
     */
    private suspend fun syncPurchaseBatchOnIo(batch: PurchaseBatch): SyncResult = withContext(Dispatchers.IO) {
        try {
            if (!ApiConfig.isConfigured()) {
                return@withContext SyncResult(false, "用户未登录")
            }

            val body = toPurchaseBatchJson(batch).toString()

            val requestBuilder = Request.Builder()
                .url("https://sync-server.example/api/inventory/batches")
                .post(body.toRequestBody(JSON))

            val response = ApiConfig.httpClient.newCall(requestBuilder.build()).execute()
            response.close()

            if (response.isSuccessful) {
                UnifiedSyncOutbox.acknowledgeAsync("PURCHASE_BATCH", batch.id, batch.updatedAt)
                Log.d("ApiSyncService", "入库批次同步成功: ${batch.batchNumber}")
                SyncResult(true, "入库批次同步成功")
            } else {
                Log.e("ApiSyncService", "入库批次同步失败: ${response.code}")
                UnifiedSyncOutbox.failedAsync(
                    "PURCHASE_BATCH",
                    batch.id,
                    "HTTP ${response.code}"
                )
                SyncResult(false, "入库批次同步失败: ${response.code}")
            }
        } catch (e: Exception) {
            Log.e("ApiSyncService", "入库批次同步异常", e)
            UnifiedSyncOutbox.failedAsync(
                "PURCHASE_BATCH",
                batch.id,
                e.message ?: "入库批次同步异常"
            )
            SyncResult(false, e.message ?: "未知错误")
        }
    }

    /**
     * Sends one stock-out record with its batch allocations. No outbox entry is created or
     * acknowledged here, so a failure is reported only in the result.
     */
    private suspend fun syncStockOutRecordOnIo(record: StockOutRecord): SyncResult = withContext(Dispatchers.IO) {
        try {
            if (!ApiConfig.isConfigured()) {
                return@withContext SyncResult(false, "用户未登录")
            }

            val batchAllocationsJson = JSONArray()
            record.batchAllocations.forEach { alloc ->
                val allocJson = JSONObject()
                allocJson.put("batchId", alloc.batchId)
                allocJson.put("batchNumber", alloc.batchNumber)
                allocJson.put("quantity", alloc.quantity)
                allocJson.put("unitCost", alloc.unitCost)
                allocJson.put("allocationCost", alloc.allocationCost)
                batchAllocationsJson.put(allocJson)
            }

            val json = JSONObject()
            json.put("id", record.id)
            json.put("outboundNumber", record.outboundNumber)
            json.put("productId", record.productId)
            json.put("productName", record.productName)
            json.put("quantity", record.quantity)
            json.put("unit", record.unit)
            json.put("outboundType", record.outboundType.name)
            json.put("batchAllocations", batchAllocationsJson)
            json.put("totalCost", record.totalCost)
            json.put("unitCost", record.unitCost)
            json.put("operatedBy", record.operatedBy)
            record.relatedOrderId?.let { json.put("relatedOrderId", it) }
            record.reason?.let { json.put("reason", it) }
            record.note?.let { json.put("note", it) }
            record.shopId?.let { json.put("shopId", it) }
            json.put("createdAt", record.createdAt)

            val request = Request.Builder()
                .url("https://merchant-api.example/api/inventory/outbound")
                .post(json.toString().toRequestBody(JSON))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            response.close()
            if (response.isSuccessful) {
                Log.d("ApiSyncService", "出库记录同步成功: ${record.outboundNumber}")
                SyncResult(true, "出库记录同步成功")
            } else {
                Log.e("ApiSyncService", "出库记录同步失败: ${response.code}")
                SyncResult(false, "出库记录同步失败: ${response.code}")
            }
        } catch (e: Exception) {
            Log.e("ApiSyncService", "出库记录同步异常", e)
            SyncResult(false, e.message ?: "未知错误")
        }
    }

    /**
     * 同步库存数据到服务器（全量同步）
     */
    private suspend fun syncInventoryDataOnIo(): SyncResult = withContext(Dispatchers.IO) {
        try {
            if (!ApiConfig.isConfigured()) {
                return@withContext SyncResult(false, "用户未登录")
            }

            val allBatches = PurchaseBatchRepository.getAllBatches()
            val allStockOutRecords = StockOutRepository.getAllRecords()

            Log.d("ApiSyncService", "★★★ 开始同步库存数据: ${allBatches.size}个批次, ${allStockOutRecords.size}个出库记录")

            // 逐个同步
            var successCount = 0
            var failCount = 0

            // Goes through the public syncPurchaseBatch, so each batch is enqueued in the outbox
            // before its request.
            allBatches.forEach { batch ->
                val result = syncPurchaseBatch(batch)
                if (result.success) successCount++ else failCount++
            }

            allStockOutRecords.forEach { record ->
                val result = syncStockOutRecord(record)
                if (result.success) successCount++ else failCount++
            }

            Log.d("ApiSyncService", "★★★ 库存数据同步完成: 成功$successCount, 失败$failCount")
            // success is true whenever both loops finish; failed items show only in the log and as
            // a lower count.
            SyncResult(true, "库存数据同步完成", successCount)
        } catch (e: Exception) {
            Log.e("ApiSyncService", "库存数据同步异常", e)
            SyncResult(false, e.message ?: "未知错误")
        }
    }

    /**
     * 清理当前店铺的经营数据，并同步清理本机对应的订单、流水、批次和商品库存。
     */
    private suspend fun clearShopOperationalDataOnIo(): SyncResult {
        // Server first: local data is cleared only after the server reports success, so a rejected
        // request leaves local data unchanged.
        return try {
            if (!ApiConfig.isConfigured()) {
                return SyncResult(false, "用户未登录")
            }
            val request = Request.Builder()
                .url("https://merchant-api.example/api/sync/clear-shop-data")
                .post("{}".toRequestBody(JSON))
                .build()
            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string().orEmpty()

            // The message is the error field of the body, or a default when the field or body is
            // missing; a body that is not JSON throws and ends in the catch.
            if (!response.isSuccessful) {
                val errorBody = JSONObject(responseBody.ifBlank { "{}" })
                return SyncResult(false, errorBody.optString("error", "清理失败"))
            }

            val currentShopId = MerchantApplication.getCurrentShopId()
            val localProducts = ProductRepository.getAllProducts()
            val now = System.currentTimeMillis()

            /** 按店铺清理或过滤本机订单、流水、批次及商品库存。 */
            OrderRepository.clearOrdersForShop(currentShopId)
            // Delivery batches are rebuilt from the remaining non-deleted orders; with a blank
            // shop id every such order is kept, otherwise orders of the current shop are excluded.
            DeliveryRepository.syncBatchesFromOrders(
                OrderRepository.getAllOrdersUnfiltered().filterNot { it.isDeleted }.filter { order ->
                    currentShopId.isNullOrBlank() || order.shopId != currentShopId
                }
            )
            StockRepository.replaceRecordsForShop(currentShopId, emptyList())
            PurchaseBatchRepository.replaceBatchesForShop(currentShopId, emptyList())
            StockOutRepository.clearRecordsForShop(currentShopId)

            // Every product from getAllProducts is reset to stock 0 with the same timestamp for
            // updatedAt and stockUpdatedAt.
            localProducts.forEach { product ->
                ProductRepository.updateProduct(
                    product.copy(stock = 0, stockUpdatedAt = now, updatedAt = now)
                )
            }

            val stats = JSONObject(responseBody.ifBlank { "{}" })
            // Sums the server's statistics; productsCount defaults to the number of local products
            // when the server omits it. Example: {ordersCount: 4, stockRecordsCount: 10} with 6
            // local products gives 20.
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

    /**
     * 仅从云端拉取采购入库批次数据
     */
    private suspend fun pullPurchaseBatchesFromCloudOnIo(shopId: String?): List<PurchaseBatch> = withContext(Dispatchers.IO) {
        // Always asks for deleted batches too, adding the shop filter when a shop id is set, so
        // tombstones reach replaceBatchesForShop.
        if (!ApiConfig.isConfigured()) return@withContext emptyList()
        val urlBuilder = StringBuilder("https://merchant-api.example/api/inventory/batches")
        if (!shopId.isNullOrBlank()) {
            urlBuilder.append("?shopId=$shopId")
            urlBuilder.append("&includeDeleted=true")
        } else {
            urlBuilder.append("?includeDeleted=true")
        }

        val request = Request.Builder()
            .url(urlBuilder.toString())
            .get()
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            val error = response.body?.string() ?: "未知错误"
            throw IllegalStateException("入库批次拉取失败: HTTP ${response.code}, $error")
        }

        val json = JSONObject(response.body?.string()?.ifBlank { "{}" } ?: "{}")
        parsePurchaseBatches(json.optJSONArray("batches") ?: JSONArray())
    }

    /**
     * Bulk push of purchase batches; throws on HTTP failure and returns the server's total, or the
     * number sent when absent.
     */
    private suspend fun syncPurchaseBatches(batches: List<PurchaseBatch>): Int = withContext(Dispatchers.IO) {
        if (batches.isEmpty()) return@withContext 0
        val request = Request.Builder()
            .url("https://sync-api.example/api/inventory/batches/sync")
            .post(toPurchaseBatchJsonArray(batches).toString().toRequestBody(JSON))
            .build()
        val response = ApiConfig.httpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            val errorText = response.body?.string() ?: "未知错误"
            throw IllegalStateException("入库批次批量同步失败: HTTP ${response.code}, $errorText")
        }
        val payload = response.body?.string()?.ifBlank { "{}" } ?: "{}"
        JSONObject(payload).optInt("total", batches.size)
    }

    /**
     * 同步所有数据到服务器
     * 包含图片上传功能
     *
     * @return 同步结果，包含成功标志、消息和同步的数据总数
     */
    suspend fun syncAllData(): SyncResult = withContext(Dispatchers.IO) {
        // Flow: retry pending stock-record deletes, collect in-scope local data, upload local
        // media, push products, customers, orders, notes and cases in one request, then push
        // batches and stock records separately, and only after all of that acknowledge every
        // uploaded entry in the outbox. Requires both a configured session and a current user id.
        try {
            if (!ApiConfig.isConfigured()) {
                return@withContext SyncResult(false, "用户未登录")
            }

            val uid = MerchantApplication.getCurrentUserId()
            if (uid.isNullOrBlank()) {
                return@withContext SyncResult(false, "用户ID为空")
            }

            val store = MerchantApplication.getCurrentShopId()
            // Pending local stock-record deletions are retried before anything else is gathered.
            val pendingDeletions = StockRepository.retryPendingRecordDeletes()
            if (pendingDeletions > 0) {
                Log.d(TAG, "库存流水: 已同步删除 $pendingDeletions 条本地删除记录")
            }

            // Products, customers, notes and cases are limited by shop-or-user scope; batches and
            // stock records below only by shop, via the looser matchesCurrentShop.
            val allProducts = ProductRepository.getAllProductsUnfiltered()
                .filter { matchesCurrentScope(it.shopId, it.userId, store, uid) }
            val allCustomers = CustomerRepository.getAllCustomersUnfiltered()
                .filter { matchesCurrentScope(it.shopId, it.userId, store, uid) }
            val allBatches = PurchaseBatchRepository.getAllBatchesUnfiltered()
                .filter { matchesCurrentShop(it.shopId, store) }
            val allRecords = StockRepository.getAllRecordsUnfiltered()
                .filter { matchesCurrentShop(it.shopId, store) }
            val allNotes = NoteRepository.getAllNotesUnfiltered()
                .filter { matchesCurrentScope(it.shopId, it.userId, store, uid) }
            val allCases = AgriServiceRepository.getAllCasesUnfiltered()
                .filter { matchesCurrentScope(it.shopId, it.userId, store, uid) }

            val productsToUpload = allProducts
            val customersToUpload = allCustomers
            val batchesToUpload = allBatches
            val notesToUpload = allNotes
            val casesToUpload = allCases

            Log.d(TAG, "★★★ syncAllData: 商品数据 - 全部:${allProducts.size}, 已删除:${allProducts.count { it.isDeleted }}, 最终上传:${productsToUpload.size}")
            Log.d(TAG, "★★★ syncAllData: 入库批次数据 - 全部:${allBatches.size}")
            Log.d(TAG, "★★★ syncAllData: 库存记录数据 - 全部:${allRecords.size}")

            // Orders are the memory list plus disk orders whose ids are not in memory, so the
            // memory copy wins for shared ids. Example: memory {A, B} and disk {B, C} give A and B
            // from memory and C from disk.
            val memoryOrders = OrderRepository.getAllOrdersUnfiltered()
            val diskOrders = SharedPrefsHelper.loadOrders()
            val memoryIds = memoryOrders.map { it.id }.toSet()
            val remainingOrders = diskOrders.filter { it.id !in memoryIds }
            val mergedOrders = memoryOrders + remainingOrders
            val allOrdersForSync = mergedOrders
                .filter { matchesCurrentScope(it.shopId, it.userId, store, uid) }

            Log.d(TAG, "★★★ syncAllData: 订单数据源 - 内存:${memoryOrders.size}, 磁盘:${diskOrders.size}, 合并后:${allOrdersForSync.size}, 已删除:${allOrdersForSync.count { it.isDeleted }}, 最终上传:${allOrdersForSync.size}")

            // 转换订单的交货批次
            val ordersToUploadWithDeliveries = allOrdersForSync.map { order ->
                if (order.isDeleted) order else {
                    // Deleted orders are sent as they are; others carry only the batches
                    // DeliveryRepository reports as active.
                    val active = DeliveryRepository.activeBatchesForOrder(order)
                    Log.d(TAG, "★★★ 订单 ${order.orderNumber}: 可见批次 ${active.size} 个")
                    active.forEach { batch ->
                        Log.d(TAG, "★★★   批次 ${batch.id}: remarks='${batch.remarks}', deliveryRemarks='${batch.deliveryRemarks}', proofs=${batch.deliveryProofs.size}")
                    }
                    order.copy(deliveryBatches = active)
                }
            }

            Log.d(TAG, "★★★ syncAllData: 本地数据 - 产品${allProducts.size}个, 客户${allCustomers.size}个, 订单${ordersToUploadWithDeliveries.size}个")

            // 处理产品图片上传
            val productsWithUploadedImages = allProducts.map { product ->
                val uploaded = if (!product.isDeleted) ensureProductImageUploaded(product) else product
                Log.d(TAG, "产品${product.name}: imageUrl=${uploaded.imageUrl}, imageUri=${uploaded.imageUri}")
                uploaded
            }

            // 处理客户图片上传
            val customersWithUploadedImages = allCustomers.map { customer ->
                val uploaded = if (!customer.isDeleted) ensureCustomerAvatarUploaded(customer) else customer
                Log.d(TAG, "客户${customer.name}: avatarUrl=${uploaded.avatarUrl}")
                uploaded
            }

            // 处理订单图片上传（上传本地图片到云端）
            val ordersWithUploadedImages = ordersToUploadWithDeliveries.map { order ->
                    if (!order.isDeleted) {
                        try {
                            val uploaded = ensureOrderMediaUploaded(order)
                            // 如果返回了新对象，保存回本地
                            if (uploaded != order) {
                                // A changed order and its batches are saved locally without
                                // syncing, inventory changes or operation logs; a media error
                                // keeps the original order in the push.
                                OrderRepository.updateOrder(uploaded, false, false, false)
                                uploaded.deliveryBatches.forEach { batch ->
                                    DeliveryRepository.addDeliveryBatch(batch, false)
                                }
                                Log.d(TAG, "★★★ 订单 ${uploaded.orderNumber} 云端URL已保存回本地")
                            }
                            uploaded
                        } catch (e: Exception) {
                            Log.e(TAG, "订单 ${order.orderNumber} 图片上传处理失败，使用原始数据", e)
                            order
                        }
                    } else {
                        order
                    }
                }
            // 最终保存一次到磁盘，确保所有云端URL都已持久化
            SharedPrefsHelper.saveOrders(OrderRepository.getAllOrdersUnfiltered())
            Log.d(TAG, "★★★ 准备发送的订单数量: ${ordersWithUploadedImages.size}")

            val productsArray = productsWithUploadedImages.toProductJsonArray()
            val customersArray = customersWithUploadedImages.toCustomerJsonArray()
            val ordersArray = toOrderJsonArray(ordersWithUploadedImages)
            val notesArray = allNotes.toNoteJsonArray()
            val casesArray = allCases.toAgriServiceJsonArray()
            Log.d(TAG, "★★★ JSON数据 - 产品${productsArray.length()}个, 客户${customersArray.length()}个, 订单${ordersArray.length()}个, 笔记${notesArray.length()}个")

            val json = JSONObject().apply {
                put("products", productsArray)
                put("customers", customersArray)
                put("orders", ordersArray)
                put("notes", notesArray)
                put("agriServiceCases", casesArray)
            }

            val request = Request.Builder()
                .url("https://sync-server.example/api/sync/push")
                .post(json.toString().toRequestBody(JSON))
                .build()

            // One request carries products, customers, orders, notes and agri cases, with 5xx
            // replies retried.
            val response = executeSyncPushWithRetry(request)

            val body = response.body?.string()
            if (!response.isSuccessful) {
                Log.e(TAG, "同步失败: HTTP ${response.code}, 响应: $body")
                val summary = "HTTP ${response.code}: ${(body ?: "").take(220)}"
                // On failure every pending entry of the current scope is marked failed with the
                // status and up to 220 characters of the body.
                UnifiedSyncOutbox.failedCurrentScopeAsync(summary)
                return@withContext SyncResult(false, "同步失败: ${response.code}")
            }

            // 解析服务器返回的同步数量
            val result = JSONObject(body ?: "{}")
            val productsCount = result.optInt("productsCount", 0)
            val customersCount = result.optInt("customersCount", 0)
            val ordersCount = result.optInt("ordersCount", 0)
            // notesCount defaults to the number of notes sent, while the other counts default to
            // 0.
            val notesCount = result.optInt("notesCount", allNotes.size)

            // 上传扩展数据（入库批次/库存流水）
            val batchesCount = syncPurchaseBatches(allBatches)
            // Batches and stock records go in separate requests after the main push; both throw on
            // failure, which skips the acknowledgements and marks the scope failed in the catch.
            val recordsCount = syncStockRecords(allRecords)

            // Products and customers are acknowledged with the versions read before media upload,
            // and orders with the versions of the uploaded copies.
            val acks = buildList {
                productsToUpload.forEach { add(UnifiedSyncOutbox.Acknowledgement("PRODUCT", it.id, it.updatedAt)) }
                customersToUpload.forEach { add(UnifiedSyncOutbox.Acknowledgement("CUSTOMER", it.id, it.updatedAt)) }
                // An order without updatedAt is acknowledged with Long.MAX_VALUE as its version.
                ordersWithUploadedImages.forEach { add(UnifiedSyncOutbox.Acknowledgement("ORDER", it.id, it.updatedAt ?: Long.MAX_VALUE)) }
                notesToUpload.forEach { add(UnifiedSyncOutbox.Acknowledgement("NOTE", it.id, it.updatedAt)) }
                casesToUpload.forEach { add(UnifiedSyncOutbox.Acknowledgement("AGRI_SERVICE", it.id, it.updatedAt)) }
                batchesToUpload.forEach { add(UnifiedSyncOutbox.Acknowledgement("PURCHASE_BATCH", it.id, it.updatedAt)) }
                allRecords.forEach { add(UnifiedSyncOutbox.Acknowledgement("STOCK_RECORD", it.id)) }
            }
            UnifiedSyncOutbox.acknowledgeAllAsync(acks)

            // Agri cases are not part of the total; the first four counts are the server's
            // numbers, the last two the bulk pushes' totals.
            val totalCount = productsCount + customersCount + ordersCount + notesCount + batchesCount + recordsCount

            Log.d(TAG, "同步成功: 产品$productsCount, 客户$customersCount, 订单$ordersCount, 笔记$notesCount, 入库批次$batchesCount, 库存记录$recordsCount")

            SyncResult(true, "同步成功", totalCount)
        } catch (e: Exception) {
            Log.e(TAG, "同步异常", e)
            // Any exception marks every pending entry of the scope as failed with its message.
            UnifiedSyncOutbox.failedCurrentScopeAsync(e.message ?: "同步异常")
            SyncResult(false, e.message ?: "未知错误")
        }
    }

    /**
     * Enqueues, uploads the image unless the product is deleted, and pushes the product alone with
     * retries. On success it saves the uploaded copy and acknowledges with the original updatedAt;
     * any failure leaves the outbox entry with a recorded reason.
     */
    suspend fun syncSingleProduct(product: Product): SyncResult = withContext(Dispatchers.IO) {
        UnifiedSyncOutbox.enqueueAsync(
            "PRODUCT",
            product.id,
            product.name,
            product.updatedAt,
            product.shopId,
            product.userId
        )
        try {
            val token = ApiConfig.accessToken
            Log.d("ApiSyncService", "★★★ syncSingleProduct: 开始同步产品 ${product.name}")
            Log.d("ApiSyncService", "★★★ syncSingleProduct: token=${token?.let { "***" }}..., isConfigured=${ApiConfig.isConfigured()}")
            Log.d("ApiSyncService", "★★★ syncSingleProduct: imageUri=${product.imageUri}, imageUrl=${product.imageUrl}")

            // 已删除的产品跳过图片上传
            val uploadedProduct = if (product.isDeleted) product else ensureProductImageUploaded(product)
            Log.d("ApiSyncService", "★★★ syncSingleProduct: 上传后 imageUrl=${uploadedProduct.imageUrl}")

            val items = JSONArray()
            items.put(uploadedProduct.toProductSyncJson())
            val bodyJson = items.toString()
            Log.d("ApiSyncService", "★★★ syncSingleProduct: JSON=${bodyJson.take(500)}")

            val json = JSONObject()
            json.put("products", items)

            val request = Request.Builder()
                .url("https://merchant-api.example/api/sync/push")
                .post(json.toString().toRequestBody(JSON))
                .build()

            val response = executeSyncPushWithRetry(request)
            val body = response.body?.string()
            Log.d("ApiSyncService", "★★★ syncSingleProduct: 响应=${response.code}, body=$body")

            if (response.isSuccessful) {
                // Saved with the product's original updatedAt, the same version used for the
                // acknowledgement.
                ProductRepository.updateProductFromSync(uploadedProduct, product.updatedAt)
                UnifiedSyncOutbox.acknowledgeAsync("PRODUCT", product.id, product.updatedAt)
                Log.d("ApiSyncService", "★★★ syncSingleProduct: 服务端已确认 product=${product.id}")
                SyncResult(true, "产品同步成功", 1)
            } else {
                val message = "HTTP ${response.code}: ${body.orEmpty().take(220)}"
                UnifiedSyncOutbox.failedAsync("PRODUCT", product.id, message)
                SyncResult(false, "同步失败: ${response.code}")
            }
        } catch (e: Exception) {
            Log.e("ApiSyncService", "产品同步异常", e)
            UnifiedSyncOutbox.failedAsync("PRODUCT", product.id, e.message ?: "产品同步异常")
            SyncResult(false, e.message ?: "未知错误")
        }
    }

    /**
     * Same sequence as syncSingleProduct for one customer, but without retry. The avatar upload
     * result is saved locally only after a successful push and only if the avatar changed.
     */
    suspend fun syncSingleCustomer(customer: Customer): SyncResult = withContext(Dispatchers.IO) {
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
            val uploadedCustomer = if (customer.isDeleted) customer else ensureCustomerAvatarUploaded(customer)
            Log.d("ApiSyncService", "★★★ syncSingleCustomer: 上传后 avatarUrl=${uploadedCustomer.avatarUrl}")
            val array = JSONArray().put(uploadedCustomer.toCustomerJson())
            val json = array.toString()
            Log.d("ApiSyncService", "★★★ syncSingleCustomer: JSON=${json.take(500)}")
            val body = JSONObject().put("customers", array)
            val request = Request.Builder()
                .url("https://sync-api.example/api/sync/push")
                .post(body.toString().toRequestBody(JSON))
                .build()
            // Plain execute without retry, closed at once because only the status code is used.
            val response = ApiConfig.httpClient.newCall(request).execute()
            response.close()
            if (response.isSuccessful) {
                UnifiedSyncOutbox.acknowledgeAsync("CUSTOMER", customer.id, customer.updatedAt)
                if (uploadedCustomer != customer) {
                    CustomerRepository.updateCustomer(uploadedCustomer, false)
                }
                SyncResult(true, "客户同步成功", 1)
            } else {
                UnifiedSyncOutbox.failedAsync("CUSTOMER", customer.id, "HTTP ${response.code}")
                SyncResult(false, "同步失败: ${response.code}")
            }
        } catch (e: Exception) {
            Log.e("ApiSyncService", "客户同步异常", e)
            UnifiedSyncOutbox.failedAsync("CUSTOMER", customer.id, e.message ?: "客户同步异常")
            SyncResult(false, e.message ?: "未知错误")
        }
    }

    /** 同步单个订单到云端（包含其送货批次） */
    internal suspend fun syncSingleOrder(
        order: Order,
        useOrderDataDirectly: Boolean = false,
        skipMediaUpload: Boolean = false
    ): SyncResult = withContext(Dispatchers.IO) {
        // A null updatedAt is enqueued with the current time but acknowledged below with
        // Long.MAX_VALUE.
        UnifiedSyncOutbox.enqueueAsync("ORDER", order.id, order.orderNumber, order.updatedAt ?: System.currentTimeMillis(), order.shopId, order.userId)
        try {
            // 直接使用内存订单数据，只过滤软删除批次，不做云端合并
            val orderToSync = if (useOrderDataDirectly) {
                Log.d(TAG, "★★★ syncSingleOrder: 直接使用传入的订单数据")
                DeliveryRepository.stripDeletedBatches(order)
            } else {
                // Default path: batches come from DeliveryRepository's active view rather than the
                // order's own list, whereas useOrderDataDirectly keeps the order's own batches
                // minus deleted ones.
                val activeBatches = DeliveryRepository.activeBatchesForOrder(order)
                Log.d(TAG, "★★★ syncSingleOrder: 可见批次 ${activeBatches.size} 个")
                order.copy(deliveryBatches = activeBatches)
            }
            Log.d(TAG, "★★★ syncSingleOrder: 同步订单 ${orderToSync.orderNumber}, 批次数=${orderToSync.deliveryBatches.size}, skipMedia=$skipMediaUpload")
            // skipMediaUpload=true 时跳过图片上传
            var orderForPush = orderToSync
            // A media upload failure is logged and the order is pushed with its original
            // references.
            if (!skipMediaUpload) {
                try {
                    val mediaResult = if (orderToSync.isDeleted) {
                        orderToSync
                    } else {
                        ensureOrderMediaUploaded(orderToSync)
                    }
                    // 如果URL被替换（上传成功），立即写回本地存储
                    if (mediaResult != orderToSync) {
                        // syncToCloud = false keeps this local write from starting another push. Batches
                        // and the whole unfiltered list are saved too, so local copies carry the
                        // replaced URLs.
                        OrderRepository.updateOrder(mediaResult, syncToCloud = false, adjustInventory = false, recordOperations = false)
                        for (batch in mediaResult.deliveryBatches) {
                            DeliveryRepository.addDeliveryBatch(batch, false)
                        }
                        SharedPrefsHelper.saveOrders(OrderRepository.getAllOrdersUnfiltered())
                        Log.d(TAG, "★★★ syncSingleOrder: 云端URL已保存回本地")
                    }
                    orderForPush = mediaResult
                } catch (e: Exception) {
                    Log.e(TAG, "★★★ syncSingleOrder: 图片上传失败，使用原订单数据", e)
                }
            }
            val json = JSONObject().apply {
                put("orders", JSONArray().apply {
                    put(toOrderJson(orderForPush))
                })
            }
            // ★★★ DEBUG: 打印同步JSON
            Log.d(TAG, "★★★ syncSingleOrder: JSON=${json.toString().take(500)}")
            val request = Request.Builder()
                .url("https://backend.example/api/sync/push")
                .post(json.toString().toRequestBody(JSON))
                .build()
            // Plain execute, so order pushes are not retried on 5xx replies.
            val response = ApiConfig.httpClient.newCall(request).execute()
            val body = response.body?.string()
            // ★★★ DEBUG: 打印响应
            Log.d(TAG, "★★★ syncSingleOrder: 响应=${response.code}, body=$body")
            if (response.isSuccessful) {
                // Acknowledged with the incoming order's updatedAt, not that of the media-updated
                // copy.
                UnifiedSyncOutbox.acknowledgeAsync("ORDER", order.id, order.updatedAt ?: Long.MAX_VALUE)
                Log.d(TAG, "★★★ syncSingleOrder: 同步成功!")
                SyncResult(true, "订单同步成功", 1)
            } else {
                Log.e(TAG, "★★★ syncSingleOrder: 同步失败 code=${response.code}")
                UnifiedSyncOutbox.failedAsync("ORDER", order.id, "HTTP ${response.code}: ${(body ?: "").take(220)}")
                SyncResult(false, "同步失败: ${response.code}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "★★★ syncSingleOrder: 订单同步异常", e)
            UnifiedSyncOutbox.failedAsync("ORDER", order.id, e.message ?: "订单同步异常")
            SyncResult(false, e.message ?: "未知错误")
        }
    }

    /** 更新配送批号状态 */
    suspend fun updateDeliveryBatchStatus(
        orderId: String,
        batchId: String,
        status: DeliveryStatus,
        confirmNegativeWarehouseStock: Boolean
    ): DeliveryStatusUpdateResult = withContext(Dispatchers.IO) {
        // Posts the new status with the operator's display name. A 409 whose error text contains
        // the confirmation wording checked below sets requiresNegativeConfirmation; other failures
        // carry the server error or a status message. Any throwable is reported as a network
        // failure with no stock change.
        try {
            val json = JSONObject().apply {
                put("status", status.name)
                put("operatedBy", MerchantApplication.getCurrentUserDisplayName())
                put("confirmNegativeWarehouseStock", confirmNegativeWarehouseStock)
            }
            val request = Request.Builder()
                .url("https://merchant-api.example/api/orders/$orderId/delivery-batches/$batchId/status")
                .post(json.toString().toRequestBody(JSON))
                .build()
            ApiConfig.httpClient.newCall(request).execute().use { response ->
                val responseText = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    DeliveryStatusUpdateResult(true, "配送状态和库房库存已同步")
                } else {
                    val message = runCatching {
                        JSONObject(responseText).optString("error").takeIf { it.isNotBlank() }
                    }.getOrNull() ?: "配送状态更新失败（${response.code}）"
                    DeliveryStatusUpdateResult(
                        success = false,
                        message = message,
                        requiresNegativeConfirmation = response.code == 409 && message.contains("确认后")
                    )
                }
            }
        } catch (e: Throwable) {
            DeliveryStatusUpdateResult(false, "网络连接失败，库存未发生变化")
        }
    }

    /**
     * 通过服务器原子 API 调整库存。
     */
    suspend fun adjustStockAtomically(
        operationId: String,
        productId: String,
        operationType: StockOperationType,
        quantity: Int? = null,
        targetQuantity: Int? = null,
        expectedStock: Int,
        warehouseId: String? = null,
        expectedWarehouseStock: Int? = null,
        confirmNegativeWarehouseStock: Boolean = false,
        adjustOrderStock: Boolean = true,
        operatedBy: String,
        reason: String?,
        note: String? = null,
        unitPrice: Double? = null,
        totalAmount: Double? = null,
        batchNumber: String? = null,
        purchaseBatchId: String? = null,
        purchaseDate: Long? = null,
        expiryDate: Long? = null,
        voucherImages: List<String> = emptyList(),
        supplierName: String? = null,
        supplierPhone: String? = null,
        productionDateOrLot: String? = null,
        relatedOrderId: String? = null,
        relatedOrderNumber: String? = null,
        relatedBatchId: String? = null,
        relatedBatchNumber: String? = null
    ): AtomicStockAdjustmentResult = withContext(Dispatchers.IO) {
        // Sends one stock operation with the expected stock values and returns the server's
        // product, record and warehouse stock; nothing is written locally here, so callers apply
        // the returned objects.
        if (!ApiConfig.isConfigured()) {
            return@withContext AtomicStockAdjustmentResult(
                success = false,
                message = "登录状态已失效，请重新登录"
            )
        }
        val body = JSONObject().apply {
            put("operationId", operationId)
            put("productId", productId)
            put("operationType", operationType.name)
            quantity?.let { put("quantity", it) }
            targetQuantity?.let { put("targetQuantity", it) }
            put("expectedStock", expectedStock)
            warehouseId?.let { put("warehouseId", it) }
            expectedWarehouseStock?.let { put("expectedWarehouseStock", it) }
            put("confirmNegativeWarehouseStock", confirmNegativeWarehouseStock)
            put("adjustOrderStock", adjustOrderStock)
            put("operatedBy", operatedBy)
            // Optional text values are trimmed and omitted when blank; optional numbers are
            // omitted when null.
            reason?.trim()?.takeIf { it.isNotBlank() }?.let { put("reason", it) }
            note?.trim()?.takeIf { it.isNotBlank() }?.let { put("note", it) }
            unitPrice?.let { put("unitPrice", it) }
            totalAmount?.let { put("totalAmount", it) }
            batchNumber?.trim()?.takeIf { it.isNotBlank() }?.let { put("batchNumber", it) }
            purchaseBatchId?.trim()?.takeIf { it.isNotBlank() }?.let { put("purchaseBatchId", it) }
            purchaseDate?.let { put("purchaseDate", it) }
            expiryDate?.let { put("expiryDate", it) }
            put("voucherImages", JSONArray(voucherImages))
            supplierName?.trim()?.takeIf { it.isNotBlank() }?.let { put("supplierName", it) }
            supplierPhone?.trim()?.takeIf { it.isNotBlank() }?.let { put("supplierPhone", it) }
            productionDateOrLot?.trim()?.takeIf { it.isNotBlank() }?.let { put("productionDateOrLot", it) }
            relatedOrderId?.trim()?.takeIf { it.isNotBlank() }?.let { put("relatedOrderId", it) }
            relatedOrderNumber?.trim()?.takeIf { it.isNotBlank() }?.let { put("relatedOrderNumber", it) }
            relatedBatchId?.trim()?.takeIf { it.isNotBlank() }?.let { put("relatedBatchId", it) }
            relatedBatchNumber?.trim()?.takeIf { it.isNotBlank() }?.let { put("relatedBatchNumber", it) }
            // The current shop is attached only when one is known.
            MerchantApplication.getCurrentShopId()?.let { put("shopId", it) }
        }

        val request = Request.Builder()
            .url("https://merchant-api.example/api/stock-records/adjust")
            .post(body.toString().toRequestBody(JSON))
            .build()
        try {
            // Uses the retrying executor, so a 5xx reply can lead to the same body, with the same
            // operationId, being sent up to three times.
            val response = executeSyncPushWithRetry(request)

            val bodyStr = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val error = runCatching { JSONObject(bodyStr) }.getOrNull()
                val message = error?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: "库存操作失败（${response.code}）"
                // currentStock is read as text and parsed, so a numeric or a string value both
                // work; anything else leaves it null.
                val newStock = error?.optString("currentStock")?.toIntOrNull()
                return@withContext AtomicStockAdjustmentResult(
                    success = false,
                    message = message,
                    currentStock = newStock
                )
            }

            // A success body must hold product and record objects; a missing one throws and ends
            // in the catch with the network-failure message. warehouseStock is optional.
            val decoded = JSONObject(bodyStr)
            val product = parseProducts(JSONArray().put(decoded.getJSONObject("product"))).firstOrNull()
                ?: return@withContext AtomicStockAdjustmentResult(success = false, message = "服务器返回的商品数据无效")
            val record = parseStockRecords(JSONArray().put(decoded.getJSONObject("record"))).firstOrNull()
                ?: return@withContext AtomicStockAdjustmentResult(success = false, message = "服务器返回的库存流水无效")
            val warehouseStockJson = decoded.optJSONObject("warehouseStock")
            val warehouseStock = warehouseStockJson?.let { item ->
                WarehouseStock(
                    warehouseId = item.getString("warehouseId"),
                    warehouseName = item.getString("warehouseName"),
                    productId = item.getString("productId"),
                    productName = item.getString("productName"),
                    stock = item.optInt("stock"),
                    reservedStock = item.optInt("reservedStock"),
                    availableStock = item.optInt("availableStock"),
                    updatedAt = item.optLong("updatedAt")
                )
            }
            AtomicStockAdjustmentResult(
                success = true,
                message = "库存操作成功",
                product = product,
                record = record,
                warehouseStock = warehouseStock
            )
        } catch (e: Exception) {
            Log.e("ApiSyncService", "原子库存操作失败: productId=$productId, operationId=$operationId", e)
            AtomicStockAdjustmentResult(
                success = false,
                message = "网络连接失败，库存未发生变化"
            )
        }
    }

    /**
     * 只拉取订单数据（轻量拉取）
     */
    suspend fun pullOrdersOnly(): SyncResult = withContext(Dispatchers.IO) {
        // Orders-only form of pullAllData: the same merge with pending ids, but the shop replace
        // uses the repository's default inventory handling, and the count is the number of pulled
        // orders.
        try {
            if (!ApiConfig.isConfigured()) return@withContext SyncResult(false, "用户未登录")
            Log.d("ApiSyncService", "★★★ pullOrdersOnly 开始（轻量拉取）★★★")
            val body = JSONObject().apply {
                put("includeProducts", false)
                put("includeCustomers", false)
                put("includeOrders", true)
            }
            val request = Request.Builder().url("https://merchant-api.example/api/sync/pull")
                .post(body.toString().toRequestBody(JSON)).build()
            val response = ApiConfig.httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                val err = response.body?.string() ?: "未知错误"
                Log.e("ApiSyncService", "pullOrdersOnly 失败: $err")
                return@withContext SyncResult(false, err)
            }
            val json = JSONObject(response.body?.string() ?: "{}")
            val orders = parseOrders(json.optJSONArray("orders") ?: JSONArray())
            Log.d("ApiSyncService", "★★★ pullOrdersOnly: 拉取到 ${orders.size} 个订单")
            val currentShopId = MerchantApplication.getCurrentShopId()
            val pendingOrderIds = UnifiedSyncOutbox.pendingForCurrentScopeAsync().asSequence()
                .filter { it.type == "ORDER" }.map { it.entityId }.toSet()
            val merged = mergePulledOrdersForShop(
                orders,
                OrderRepository.getAllOrdersUnfiltered(),
                pendingOrderIds
            )
            OrderRepository.replaceOrdersForShop(currentShopId, merged)
            DeliveryRepository.syncBatchesFromOrders(merged.filter { !it.isDeleted })
            // 重算历史开单的库存关联
            val updated = OrderRepository.reconcileHistoricalOrderInventory()
            if (updated > 0) Log.d("ApiSyncService", "★★★ pullOrdersOnly 已重算 $updated 个商品的历史开单库存关联")
            val activeCount = merged.count { !it.isDeleted }
            Log.d("ApiSyncService", "★★★ pullOrdersOnly 完成，本地现有 $activeCount 条订单")
            SyncResult(true, "订单拉取成功", orders.size)
        } catch (e: Exception) {
            Log.e("ApiSyncService", "pullOrdersOnly 异常", e)
            SyncResult(false, e.message ?: "未知错误")
        }
    }

    /**
     * 将待同步数据重新推到服务端
     */
    suspend fun flushPendingProductSyncs(): SyncResult {
        // Replays every pending entry for the current shop and user through the matching
        // single-sync method. Entries whose entity is gone or out of scope are acknowledged and
        // counted as success; types other than PRODUCT, CUSTOMER, NOTE and ORDER count as failures
        // and stay pending. The result succeeds only when no pending entries remain afterwards.
        if (!ApiConfig.isConfigured()) {
            return SyncResult(false, "用户未登录")
        }

        val currentShopId = MerchantApplication.getCurrentShopId()
        val currentUserId = MerchantApplication.getCurrentUserId()

        val pendingEntries = UnifiedSyncOutbox.pendingForScopeAsync(currentShopId, currentUserId)

        if (pendingEntries.isEmpty()) {
            return SyncResult(true, "没有待同步数据")
        }

        var successCount = 0
        for (entry in pendingEntries) {
            val success = when (entry.type) {
                "PRODUCT" -> {
                    val product = ProductRepository.getProductById(entry.entityId)
                    if (product != null && matchesCurrentScope(
                            product.shopId,
                            product.userId,
                            currentShopId,
                            currentUserId
                        )
                    ) {
                        syncSingleProduct(product).success
                    } else {
                        // Entity is gone or belongs to another scope: drop it from the outbox
                        UnifiedSyncOutbox.acknowledgeAsync("PRODUCT", entry.entityId, entry.updatedAt)
                        true
                    }
                }
                "CUSTOMER" -> {
                    val customer = CustomerRepository.getAllCustomersUnfiltered().find { it.id == entry.entityId }
                    if (customer != null && matchesCurrentScope(
                            customer.shopId,
                            customer.userId,
                            currentShopId,
                            currentUserId
                        )
                    ) {
                        syncSingleCustomer(customer).success
                    } else {
                        UnifiedSyncOutbox.acknowledgeAsync("CUSTOMER", entry.entityId, entry.updatedAt)
                        true
                    }
                }
                "NOTE" -> {
                    val note = NoteRepository.getAllNotesUnfiltered().find { it.id == entry.entityId }
                    if (note != null && matchesCurrentScope(
                            note.shopId,
                            note.userId,
                            currentShopId,
                            currentUserId
                        )
                    ) {
                        syncSingleNote(note).success
                    } else {
                        UnifiedSyncOutbox.acknowledgeAsync("NOTE", entry.entityId, entry.updatedAt)
                        true
                    }
                }
                "ORDER" -> {
                    val order = OrderRepository.getAllOrdersUnfiltered().find { it.id == entry.entityId }
                    if (order != null && matchesCurrentScope(
                            order.shopId,
                            order.userId,
                            currentShopId,
                            currentUserId
                        )
                    ) {
                        // Deleted orders are pushed with useOrderDataDirectly = true, sending
                        // their own batches minus deleted ones.
                        syncSingleOrder(order, order.isDeleted).success
                    } else {
                        UnifiedSyncOutbox.acknowledgeAsync("ORDER", entry.entityId, entry.updatedAt)
                        true
                    }
                }
                else -> false
            }
            if (success) successCount++
        }

        // Pending entries are read again after the loop, since the single-sync methods acknowledge
        // or fail entries as they go.
        val remainingCount = UnifiedSyncOutbox.pendingForScopeAsync(currentShopId, currentUserId).size
        return if (remainingCount == 0) {
            SyncResult(true, "待同步数据已完成", successCount)
        } else {
            SyncResult(false, "仍有 $remainingCount 条数据待同步", successCount)
        }
    }

    /**
     * 自动同步循环：每15秒重放本地待同步项并拉取远程数据
     */
    private suspend fun autoSyncLoop() {
        // Each cycle waits first, then, when configured, flushes pending entries and runs a full
        // pull; the pull result is only logged.
        Log.d(TAG, "★★★ 自动同步服务已启动，间隔: 15000ms ★★★")

        while (isAutoSyncEnabled) {
            try {
                delay(AUTO_SYNC_INTERVAL_MS)

                if (ApiConfig.isConfigured()) {
                    // 重放本地待同步项
                    flushPendingProductSyncs()

                    Log.d(TAG, "★★★ 自动同步: 已重放本地待同步项，开始拉取云端...")
                    val result = pullAllData()
                    Log.d(TAG, "★★★ 自动同步拉取结果: success=${result.success}, count=${result.count}")
                }
            } catch (e: CancellationException) {
                // Rethrown so the cancel from stopAutoSync ends the loop; the generic catch below
                // would otherwise log it and keep looping.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "自动同步异常", e)
            }
        }
    }

    /**
     * 连接状态回调
     */
    private suspend fun collectConnectionState() {
        // Logs each connection state; collectLatest drops an unfinished handler when a newer state
        // arrives.
        realtimeService.connectionState.collectLatest { state ->
            when (state) {
                is ConnectionState.Connected -> Log.d(TAG, "实时同步已连接")
                is ConnectionState.Disconnected -> Log.d(TAG, "实时同步已断开")
                is ConnectionState.Error -> Log.e(TAG, "实时同步错误: ${state.message}")
                else -> Unit
            }
        }
    }

    /**
     * 实时数据变更回调
     */
    private suspend fun collectDataChanges() {
        // Logs each change and forwards it to the current callback, if any.
        realtimeService.dataChanges.collectLatest { event ->
            Log.d(TAG, "收到实时数据变更: ${event.table} - ${event.eventType}")
            dataChangeCallback?.invoke(event)
        }
    }
}

/** 剔除本机已删除（墓碑）的配送批次，避免 pull 用云端旧批次覆盖本机删除。 */
fun applyDeletedDeliveryBatchTombstones(
    orders: List<Order>,
    deletedBatchIds: Set<String>
): List<Order> {
    // With no deleted ids the input list is returned as is; orders that lose no batch are kept as
    // the same instance.
    if (deletedBatchIds.isEmpty()) return orders
    return orders.map { o ->
        val filtered = o.deliveryBatches.filter { it.id !in deletedBatchIds }
        if (filtered.size == o.deliveryBatches.size) o else o.copy(deliveryBatches = filtered)
    }
}

/**
 * 按商户合并云端与本机订单：本机已删除的记录在待推送、云端无记录或不旧于云端时保留本机副本；
 * 待推送且云端未删除的记录也保留本机副本；同一 id 取更新时间最新者。
 */
fun mergePulledOrdersForShop(
    cloudOrders: List<Order>,
    localOrders: List<Order>,
    pendingOrderIds: Set<String>
): List<Order> {
    // Example: local A deleted at 100, not pending, cloud A live at 200: the first branch drops
    // the local tombstone and the cloud copy wins. Same with the local delete at 300: the
    // tombstone is kept and, being newer, survives. Local B pending and live with cloud B deleted:
    // no keep branch applies, so the cloud tombstone wins. A local order that is live, not pending
    // and not pulled is dropped.
    val cloudById = cloudOrders.associateBy { it.id }
    val forcedFromLocal = localOrders.mapNotNull { lo ->
        val co = cloudById[lo.id]
        val mustKeepLocal = lo.id in pendingOrderIds
        when {
            lo.isDeleted && !mustKeepLocal && co != null &&
                (lo.updatedAt ?: lo.createdAt) < (co.updatedAt ?: co.createdAt) -> null
            lo.isDeleted -> lo
            mustKeepLocal && (co == null || !co.isDeleted) -> lo
            else -> null
        }
    }
    // forcedFromLocal comes before cloudOrders and the sort is stable, so on equal timestamps the
    // local copy wins; a kept local copy older than its cloud copy still loses to it.
    return (forcedFromLocal + cloudOrders)
        .sortedByDescending { it.updatedAt ?: it.createdAt }
        .distinctBy { it.id }
        .let {
            // Batches whose ids DeliveryRepository holds as deleted are removed from every order;
            // if reading them fails nothing is removed.
            applyDeletedDeliveryBatchTombstones(
                it,
                runCatching { DeliveryRepository.deletedBatchIdSnapshot() }.getOrDefault(emptySet())
            )
        }
}

/**
 * Example: " delivering " becomes DELIVERING and maps to SHIPPING; any text that matches an
 * OrderStatus name after trimming and uppercasing is used; anything else gives PENDING.
 */
fun parseSyncedOrderStatus(rawStatus: String): OrderStatus {
    val normalizedStatus = rawStatus.trim().uppercase()
    val mappedStatus = when (normalizedStatus) {
        "DELIVERING" -> OrderStatus.SHIPPING.name
        else -> normalizedStatus
    }
    return OrderStatus.values().firstOrNull { it.name == mappedStatus } ?: OrderStatus.PENDING
}

/**
 * Optional text fields are written only when non-blank and nullable numbers only when non-null, so
 * parseProducts sees them as absent and applies its defaults. stock, orderStock, both timestamps
 * and isDeleted are always present.
 */
fun Product.toProductSyncJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("name", name)
    description?.takeIf { it.isNotBlank() }?.let { put("description", it) }
    put("price", price)
    put("unit", unit)
    put("category", category.name)
    pesticideSubcategory?.let { put("pesticideSubcategory", it.name) }
    seedSubcategory?.takeIf { it.isNotBlank() }?.let { put("seedSubcategory", it) }
    put("stock", stock)
    put("orderStock", orderStock)
    imageUrl?.takeIf { it.isNotBlank() && it != "null" }?.let { put("imageUrl", it) }
    imageUri?.takeIf { it.isNotBlank() && it != "null" }?.let { put("imageUri", it) }
    put("isPopular", isPopular)
    productCode?.takeIf { it.isNotBlank() }?.let { put("productCode", it) }
    specification?.takeIf { it.isNotBlank() }?.let { put("specification", it) }
    weight?.let { put("weight", it) }
    costPrice?.let { put("costPrice", it) }
    nutrientContent?.takeIf { it.isNotBlank() }?.let { put("nutrientContent", it) }
    brand?.takeIf { it.isNotBlank() }?.let { put("brand", it) }
    registrationNumber?.takeIf { it.isNotBlank() }?.let { put("registrationNumber", it) }
    registrant?.takeIf { it.isNotBlank() }?.let { put("registrant", it) }
    manufacturer?.takeIf { it.isNotBlank() }?.let { put("manufacturer", it) }
    productionLicenseNumber?.takeIf { it.isNotBlank() }?.let { put("productionLicenseNumber", it) }
    applicationScope?.takeIf { it.isNotBlank() }?.let { put("applicationScope", it) }
    put("salesStatus", salesStatus)
    baseUnit?.takeIf { it.isNotBlank() }?.let { put("baseUnit", it) }
    outerUnit?.takeIf { it.isNotBlank() }?.let { put("outerUnit", it) }
    unitsPerOuterPackage?.let { put("unitsPerOuterPackage", it) }
    put("pricePending", pricePending)
    sourceSystem?.takeIf { it.isNotBlank() }?.let { put("sourceSystem", it) }
    importBatchId?.takeIf { it.isNotBlank() }?.let { put("importBatchId", it) }
    if (activeIngredients.isNotEmpty()) {
        put("activeIngredients", JSONArray(activeIngredients))
    }
    totalContent?.takeIf { it.isNotBlank() }?.let { put("totalContent", it) }
    formulation?.takeIf { it.isNotBlank() }?.let { put("formulation", it) }
    toxicity?.takeIf { it.isNotBlank() }?.let { put("toxicity", it) }
    catalogProductId?.takeIf { it.isNotBlank() }?.let { put("catalogProductId", it) }
    catalogVerifiedAt?.let { put("catalogVerifiedAt", it) }
    growthCycle?.takeIf { it.isNotBlank() }?.let { put("growthCycle", it) }
    accumulatedTemperature?.takeIf { it.isNotBlank() }?.let { put("accumulatedTemperature", it) }
    put("lowStockThreshold", lowStockThreshold)
    put("criticalStockThreshold", criticalStockThreshold)
    shopId?.let { put("shopId", it) }
    put("updatedAt", updatedAt)
    put("stockUpdatedAt", stockUpdatedAt)
    put("isDeleted", isDeleted)
}
