/*
 * Keeps an in-memory list of purchase batches for every shop, filled on first access from
 * LocalPersistence or, until migration, from a JSON array in SharedPreferences. Queries filter by
 * the current shop and the deleted flag, and they derive stock and cost from available batches
 * taken oldest first. Writes call saveToPrefs, and all of them except addBatchWithoutStockUpdate
 * then call notifyDataChanged. Stock-changing writes read available batch stock before and after
 * the change and pass only the difference to ProductRepository through updateProductStock, then
 * recompute the cost price. Cloud sync runs in detached IO coroutines whose failures are only
 * logged, and deletion turns batches into isDeleted tombstones with an offsetting decrement stock
 * record.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.local.LocalPersistence
import com.caldaria.merchant.data.local.toLocalEntity
import com.caldaria.merchant.data.local.toModel
import com.caldaria.merchant.data.model.BatchStatus
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.model.effectiveOrderStock
import com.caldaria.merchant.data.model.newerPurchaseBatchVersion
import com.caldaria.merchant.data.model.getStatus
import com.caldaria.merchant.utils.BatchExpiry
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 采购入库批次仓储
 * 
 * - 在内存中维护批次列表
 * - 变更时持久化到本地（LocalPersistence 与 SharedPreferences）并通知观察者
 */
object PurchaseBatchRepository {
    /**
     * SharedPreferences key of the legacy JSON array that saveToPrefs writes and loadFromPrefs
     * reads while LocalPersistence has not yet reported migration.
     */
    private const val KEY_BATCHES = "purchase_batches"
    private const val PREFS_NAME = "purchase_batch_prefs"

    /**
     * Holds batches of all shops, deleted tombstones included; public queries filter by shop and
     * isDeleted, while getAllBatchesUnfiltered and saveToPrefs see every entry.
     */
    private val _batches = mutableListOf<PurchaseBatch>()

    // 观察者列表（数据变更时通知）
    private val observers = mutableListOf<() -> Unit>()

    /**
     * Runs on first access to the object; if MerchantApplication.instance is still null then,
     * loadFromPrefs returns early and the list stays empty until reloadFromLocalStorage is called.
     */
    init {
        loadFromPrefs()
    }

    /**
     * Reloads without notifying observers. When storage is not migrated and holds no JSON, the
     * current in-memory list is left as it is.
     */
    fun reloadFromLocalStorage() {
        loadFromPrefs()
    }

    fun addObserver(observer: () -> Unit) {
        observers.add(observer)
    }

    /**
     * Removal matches by equals, so the same function object that was added must be passed.
     */
    fun removeObserver(observer: () -> Unit) {
        observers.remove(observer)
    }

    /**
     * Observers run synchronously on the calling thread, in registration order, after the data has
     * been saved.
     */
    private fun notifyDataChanged() {
        observers.forEach { it.invoke() }
    }

    /**
     * 同步商品库存到云端（不是批次表数据）
     */
    private fun syncProductInventoryToCloud(productId: String) {
        // The coroutine is not bound to any lifecycle, so the caller returns at once and a failure
        // reaches only the log.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The product is read when the job runs, so the sync sends whatever
                // ProductRepository holds at that moment; a missing product ends the job quietly.
                val product = ProductRepository.getProductById(productId) ?: return@launch
                val result = ApiSyncService.syncSingleProduct(product)
                if (!result.success) {
                    Log.w("PurchaseBatchRepo", "★ 商品库存同步失败: ${product.name}, ${result.message}")
                }
            } catch (e: Exception) {
                Log.e("PurchaseBatchRepo", "★ 商品库存同步异常: productId=$productId", e)
            }
        }
    }

    // === 查询方法 ===

    fun getAllBatches(): List<PurchaseBatch> {
        // With a current shop only that shop's live batches are returned, with none the live
        // batches of every shop, newest createdAt first in both cases.
        val shopId = MerchantApplication.getCurrentShopId()
        return if (shopId != null) {
            _batches.filter { it.shopId == shopId && !it.isDeleted }
        } else {
            _batches.filterNot { it.isDeleted }
        }.sortedByDescending { it.createdAt }
    }

    fun getAllBatchesUnfiltered(): List<PurchaseBatch> {
        // Includes tombstones and every shop; sorting by updatedAt descending before distinctBy
        // keeps the most recently updated entry when an id appears twice.
        return _batches.sortedByDescending { it.updatedAt }.distinctBy { it.id }
    }

    fun replaceBatchesForShop(
        shopId: String?,
        batches: List<PurchaseBatch>,
        preserveLocalNewer: Boolean = false
    ) {
        // Incoming duplicates by id are first collapsed pairwise with newerPurchaseBatchVersion,
        // so each id enters the list once.
        val incoming = batches.groupBy { it.id }.values.map { versions ->
            versions.reduce(::newerPurchaseBatchVersion)
        }
        // A null or blank shopId replaces the whole list, other shops and tombstones included.
        if (shopId.isNullOrBlank()) {
            _batches.clear()
            _batches.addAll(incoming)
        } else {
            // Batches of other shops are kept. Without preserveLocalNewer this shop's local
            // batches are dropped in favour of the incoming ones, so a local batch missing from
            // the input disappears; with it, local and incoming versions of each id are merged so
            // local-only batches survive.
            val preserved = _batches.filterNot { it.shopId == shopId }
            val current = _batches.filter { it.shopId == shopId }
            val selectedCloud = incoming
            val selected = (if (preserveLocalNewer) current + selectedCloud else selectedCloud).groupBy { it.id }.values.map { versions ->
                versions.reduce(::newerPurchaseBatchVersion)
            }
            _batches.clear()
            // An incoming batch is added even if its shopId differs from the argument; when ids
            // clash across the two parts, the larger updatedAt wins.
            _batches.addAll((preserved + selected).sortedByDescending { it.updatedAt }.distinctBy { it.id })
        }
        // Saves and notifies even when the incoming data matches what was already held.
        saveToPrefs()
        notifyDataChanged()
    }

    fun getBatchesByProductId(productId: String): List<PurchaseBatch> {
        val shopId = MerchantApplication.getCurrentShopId()
        // Oldest createdAt first; fifoDeduct and getFifoCostByProductId depend on this order
        // through getAvailableBatchesByProductId.
        return _batches
            .filter { it.productId == productId && !it.isDeleted && (shopId == null || it.shopId == shopId) }
            .sortedBy { it.createdAt }
    }

    fun getAvailableBatchesByProductId(productId: String): List<PurchaseBatch> {
        return getBatchesByProductId(productId)
            .filter { it.getStatus() == BatchStatus.AVAILABLE }
            .sortedBy { it.createdAt }
    }

    fun getCurrentStockByProductId(productId: String): Int {
        // Only batches that getStatus reports as AVAILABLE count, and this sum is the figure
        // updateProductStock compares before and after a change.
        return getAvailableBatchesByProductId(productId).sumOf { it.remainingQuantity }
    }

    fun getFifoCostByProductId(productId: String): Double? {
        // Unit cost of the oldest available batch, the next one fifoDeduct draws from; null when
        // the product has no available batch.
        return getAvailableBatchesByProductId(productId).firstOrNull()?.unitCost
    }

    fun getAverageCostByProductId(productId: String): Double {
        // Weighted by remaining quantity: remainingValue 50.0 on 10 units plus 40.0 on 5 units
        // gives 90.0 / 15 = 6.0. No remaining quantity yields 0.0, which updateProductCostPrice
        // treats as having no cost.
        val batches = getAvailableBatchesByProductId(productId)
        val totalValue = batches.sumOf { it.remainingValue }
        val totalQty = batches.sumOf { it.remainingQuantity }
        return if (totalQty > 0) totalValue / totalQty else 0.0
    }

    fun getTodayInboundCount(): Int {
        val today = LocalDate.now()
        val shopId = MerchantApplication.getCurrentShopId()
        // Sums quantities rather than counting batches, for batches created today in the device's
        // time zone; isDeleted is not checked here.
        return _batches
            .filter {
                Instant.ofEpochMilli(it.createdAt).atZone(ZoneId.systemDefault()).toLocalDate() == today &&
                (shopId == null || it.shopId == shopId)
            }
            .sumOf { it.quantity }
    }

    fun getBatchById(batchId: String): PurchaseBatch? {
        // Tombstones are not found and no shop filter is applied, so fifoRollback skips deleted
        // batches but can reach any shop's batch.
        return _batches.find { it.id == batchId && !it.isDeleted }
    }

    fun getExpiredBatches(): List<PurchaseBatch> {
        val now = LocalDate.now()
        // Starts from getAllBatches, so only live batches of the current shop, and keeps those
        // from BatchExpiry.pending with a negative day count, meaning the expiry date has passed.
        return BatchExpiry.pending(
            batches = getAllBatches(),
            shopId = MerchantApplication.getCurrentShopId(),
            today = now
        ).filter { BatchExpiry.daysUntil(it.expiryDate, now)!! < 0 }
    }

    fun getExpiringBatches(withinDays: Int = 30): List<PurchaseBatch> {
        val now = LocalDate.now()
        // Same source as getExpiredBatches but keeps a day count of zero or more, so a batch
        // expiring today is listed here and not as expired.
        return BatchExpiry.pending(
            batches = getAllBatches(),
            shopId = MerchantApplication.getCurrentShopId(),
            today = now,
            withinDays = withinDays
        ).filter { BatchExpiry.daysUntil(it.expiryDate, now)!! >= 0 }
    }

    // === 写入方法 ===

    fun addBatch(batch: PurchaseBatch): PurchaseBatch {
        // Read before the insert so updateProductStock applies only what this batch adds. Example:
        // batch stock 20 and a new available batch of 30 give a diff of 30, so product stock 25
        // becomes 55; a batch that getStatus does not report as available gives a diff of 0 and
        // leaves the product untouched.
        val previousBatchStock = getCurrentStockByProductId(batch.productId)
        val shopId = MerchantApplication.getCurrentShopId()
        // A blank id gets a random UUID. In both branches shopId becomes the current shop and both
        // timestamps become now, replacing any values the caller supplied.
        val batchWithId = if (batch.id.isBlank()) {
            batch.copy(
                id = UUID.randomUUID().toString(),
                shopId = shopId,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )
        } else {
            batch.copy(
                shopId = shopId,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )
        }
        _batches.add(batchWithId)
        saveToPrefs()
        
        // 通知观察者：数据已变更
        notifyDataChanged()
        
        // 更新商品库存和成本价
        updateProductStock(batchWithId.productId, previousBatchStock)
        // Runs after updateProductStock so the cost rule sees the new product stock when deciding
        // whether to clear costPrice.
        updateProductCostPrice(batchWithId.productId)
        // The batch sync and the full sync below are separate coroutines, so they finish in no
        // fixed order.
        syncBatchToApi(batchWithId)
        
        // 立即触发云端同步
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = ApiSyncService.syncAllData()
                if (result.success) {
                    Log.d("PurchaseBatchRepo", "★ 入库后商品数据已同步到云端")
                } else {
                    Log.e("PurchaseBatchRepo", "★ 入库后商品数据同步失败: ${result.message}")
                }
            } catch (e: Exception) {
                Log.e("PurchaseBatchRepo", "★ 入库后商品数据同步异常", e)
            }
        }
        
        return batchWithId
    }

    fun updateBatch(batch: PurchaseBatch, syncToCloud: Boolean = true) {
        // Matches by id whether deleted or not; an unknown id does nothing at all, with no save,
        // notification or sync, and product stock is never touched here.
        val index = _batches.indexOfFirst { it.id == batch.id }
        if (index >= 0) {
            // updatedAt is always reset to now, and a null shopId is filled from the current shop.
            val updatedBatch = batch.copy(
                updatedAt = System.currentTimeMillis(),
                shopId = batch.shopId ?: MerchantApplication.getCurrentShopId()
            )
            _batches[index] = updatedBatch
            saveToPrefs()
            
            // 通知观察者：数据已变更
            notifyDataChanged()
            
            // The cloud push needs both the syncToCloud flag and a configured API.
            if (syncToCloud && ApiConfig.isConfigured()) {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        ApiSyncService.syncPurchaseBatch(updatedBatch)
                    } catch (e: Exception) {
                        Log.e("PurchaseBatchRepo", "★ 批次更新同步异常", e)
                    }
                }
            }
        }
    }

    // === FIFO扣减 ===

    fun fifoDeduct(productId: String, quantity: Int): List<Pair<PurchaseBatch, Int>>? {
        // Returns null without changing anything when available stock is below the request;
        // otherwise it takes stock from the oldest batches first. Example: batches with 5 and 8
        // remaining and a request of 7 end at 0 and 6 and return [(first, 5), (second, 2)]. A
        // request of zero or less returns an empty list.
        val previousBatchStock = getCurrentStockByProductId(productId)
        val batches = getAvailableBatchesByProductId(productId)
        val totalAvailable = batches.sumOf { it.remainingQuantity }

        if (totalAvailable < quantity) return null

        val deductions = mutableListOf<Pair<PurchaseBatch, Int>>()
        var remaining = quantity

        for (batch in batches) {
            if (remaining <= 0) break
            val deduct = minOf(batch.remainingQuantity, remaining)
            if (deduct > 0) {
                val updatedBatch = batch.copy(
                    remainingQuantity = batch.remainingQuantity - deduct
                )
                // Each batch touched is saved, observers are notified, and a separate cloud sync
                // is launched through updateBatch.
                updateBatch(updatedBatch)
                // The pair holds the batch as it was before the deduction, together with the
                // amount taken; fifoRollback takes ids and amounts, so a rollback maps these pairs
                // to batch ids.
                deductions.add(Pair(batch, deduct))
                remaining -= deduct
            }
        }

        updateProductStock(productId, previousBatchStock)
        updateProductCostPrice(productId)
        return deductions
    }

    fun fifoRollback(productId: String, allocations: List<Pair<String, Int>>) {
        // Adds each quantity back to its batch; unknown or deleted ids are skipped. The product
        // stock diff counts only batches that getStatus reports as available after the change.
        val previousBatchStock = getCurrentStockByProductId(productId)
        allocations.forEach { (batchId, quantity) ->
            val batch = getBatchById(batchId)
            if (batch != null) {
                updateBatch(
                    batch.copy(
                        remainingQuantity = batch.remainingQuantity + quantity
                    )
                )
            }
        }
        updateProductStock(productId, previousBatchStock)
        updateProductCostPrice(productId)
    }

    fun generateBatchNumber(): String {
        val dateStr = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))
        val shopId = MerchantApplication.getCurrentShopId()
        // The sequence is the number of batches created today in this shop, deleted ones included, plus one.
        // With three such batches the suffix is 0004. %04d is a minimum width, so the suffix grows
        // to five digits past 9999.
        val todayCount = _batches.count {
            Instant.ofEpochMilli(it.createdAt).atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now() &&
            (shopId == null || it.shopId == shopId)
        } + 1
        // The result is RK, the local date as yyyyMMdd, then the padded sequence; String.format
        // uses the default locale.
        return "RK$dateStr${String.format("%04d", todayCount)}"
    }

    // === 商品库存更新 ===

    private fun updateProductStock(productId: String, previousBatchStock: Int) {
        // Applies only the change in available batch stock, so any product stock not backed by
        // batches is kept. Example: batch stock 12 to 9 is a diff of -3, so product stock 15
        // becomes 12, and with 4 units reserved by pending orders orderStock becomes 8.
        val currentBatchStock = getCurrentStockByProductId(productId)
        val stockDiff = currentBatchStock - previousBatchStock
        // A zero diff returns here, so there is no product write, no cloud sync and no log entry.
        if (stockDiff == 0) return

        val product = ProductRepository.getProductById(productId) ?: return
        // The reservation is recomputed from orders each time rather than taken from the product's
        // previous orderStock.
        val pendingReservation = OrderRepository.getPendingReservationByProduct()[productId] ?: 0
        val now = System.currentTimeMillis()
        val newActualStock = product.stock + stockDiff
        val newOrderStock = newActualStock - pendingReservation
        val updatedProduct = product.copy(
            stock = newActualStock,
            orderStock = newOrderStock,
            updatedAt = now,
            stockUpdatedAt = now
        )
        ProductRepository.updateProduct(updatedProduct)
        syncProductInventoryToCloud(productId)
        Log.i("PurchaseBatchRepo",
            "★ 批次库存结转: ${product.name}, 批次库存=$previousBatchStock->$currentBatchStock, " +
            "实际库存=${product.stock}->$newActualStock, 开单库存=${product.effectiveOrderStock}->$newOrderStock, " +
            "待配送占用=$pendingReservation")
    }

    fun syncProductStockWithBatches(productId: String): Boolean {
        // Sets an absolute stock instead of applying a diff. Stock derived from StockRepository
        // records wins whenever it is non-null, and the batch sum is only the fallback. Returns
        // true only when the product was written, and orderStock is reset to stock minus pending
        // reservation.
        val product = ProductRepository.getProductById(productId) ?: return false
        val actualStockFromBatches = getCurrentStockByProductId(productId)
        val actualStockFromRecords = StockRepository.calculateCurrentStockFromRecords(productId)
        val actualStock = actualStockFromRecords ?: actualStockFromBatches
        if (product.stock == actualStock) return false
        val pendingReservation = OrderRepository.getPendingReservationByProduct()[productId] ?: 0
        val now = System.currentTimeMillis()
        val updatedProduct = product.copy(
            stock = actualStock, orderStock = actualStock - pendingReservation,
            updatedAt = now,
            stockUpdatedAt = now
        )
        ProductRepository.updateProduct(updatedProduct)
        syncProductInventoryToCloud(productId)
        Log.i("PurchaseBatchRepo",
            "★ 校正商品库存: ${product.name}, 商品库存=${product.stock}->$actualStock, " +
            "批次库存=$actualStockFromBatches, 流水推导库存=${actualStockFromRecords ?: "无"}, 待配送占用=$pendingReservation")
        return true
    }

    fun updateProductCostPrice(productId: String) {
        // Three outcomes. A positive average replaces costPrice when it differs; with no positive
        // average and product stock at or below zero, a positive costPrice becomes null; otherwise
        // costPrice stays, so a product with stock but no available batches keeps its last cost.
        // No cloud sync is started here.
        val averageCost = getAverageCostByProductId(productId)
        val product = ProductRepository.getProductById(productId) ?: return
        if (averageCost > 0) {
            if (product.costPrice != averageCost) {
                ProductRepository.updateProduct(product.copy(costPrice = averageCost))
                Log.d("PurchaseBatchRepo", "★★★ 更新商品成本价: ${product.name}, 旧=${product.costPrice}, 新=$averageCost")
            }
        } else if (product.stock <= 0) {
            if ((product.costPrice ?: 0.0) > 0.0) {
                ProductRepository.updateProduct(product.copy(costPrice = null))
                Log.d("PurchaseBatchRepo", "★★★ 库存清零，清除成本价: ${product.name}")
            }
        }
    }

    fun syncAllProductCostPrices() {
        var updatedCount = 0
        // Takes ids from every batch, including tombstones and other shops, but the average still
        // comes from getAvailableBatchesByProductId, which applies the current shop filter.
        val productIds = _batches.map { it.productId }.distinct()
        productIds.forEach { productId ->
            val averageCost = getAverageCostByProductId(productId)
            val product = ProductRepository.getProductById(productId) ?: return@forEach
            if (averageCost > 0) {
                if (product.costPrice != averageCost) {
                    ProductRepository.updateProduct(product.copy(costPrice = averageCost))
                    updatedCount++
                    Log.d("PurchaseBatchRepo", "★ 同步成本价: ${product.name}, ${product.costPrice} -> $averageCost")
                }
            } else if (product.stock <= 0) {
                if ((product.costPrice ?: 0.0) > 0.0) {
                    ProductRepository.updateProduct(product.copy(costPrice = null))
                    updatedCount++
                    Log.d("PurchaseBatchRepo", "★ 库存清零，清除成本价: ${product.name}")
                }
            }
        }
        if (updatedCount > 0) Log.i("PurchaseBatchRepo", "★★★ 批量同步完成: 更新了 $updatedCount 个商品的成本价")
    }

    fun syncAllProductStocksWithBatches() {
        var updatedCount = 0
        // Same id source as syncAllProductCostPrices; each product is corrected independently and
        // counted only when it changed.
        val productIds = _batches.map { it.productId }.distinct()
        productIds.forEach { if (syncProductStockWithBatches(it)) updatedCount++ }
        if (updatedCount > 0) Log.i("PurchaseBatchRepo", "★★★ 批量同步完成: 更新了 $updatedCount 个商品的库存")
    }

    /**
     * 保存到本地持久化存储（LocalPersistence 与 SharedPreferences）
     * 每次数据变更时调用
     */
    private fun saveToPrefs() {
        try {
            // Writes the full list to LocalPersistence and to the legacy JSON so both stores hold
            // the same snapshot. A null application instance skips both, and an exception is
            // printed and swallowed, leaving memory ahead of storage.
            val context = MerchantApplication.instance ?: return
            val prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            LocalPersistence.replacePurchaseBatches(
                _batches.map { it.toLocalEntity() }
            )
            // Optional fields are written only when non-null, which the has() and optString checks
            // in loadFromPrefs mirror.
            val jsonArray = org.json.JSONArray()

            _batches.forEach { batch ->
                val jsonObject = org.json.JSONObject().apply {
                    put("id", batch.id)
                    put("batchNumber", batch.batchNumber)
                    put("productId", batch.productId)
                    put("productName", batch.productName)
                    batch.productCode?.let { put("productCode", it) }
                    put("quantity", batch.quantity)
                    put("unitCost", batch.unitCost)
                    put("totalCost", batch.totalCost)
                    put("remainingQuantity", batch.remainingQuantity)
                    put("unit", batch.unit)
                    batch.supplierName?.let { put("supplierName", it) }
                    put("purchaseDate", batch.purchaseDate)
                    batch.expiryDate?.let { put("expiryDate", it) }
                    val voucherImagesArray = org.json.JSONArray()
                    batch.voucherImages.forEach { voucherImagesArray.put(it) }
                    put("voucherImages", voucherImagesArray)
                    put("operatedBy", batch.operatedBy)
                    batch.note?.let { put("note", it) }
                    batch.shopId?.let { put("shopId", it) }
                    put("createdAt", batch.createdAt)
                    put("updatedAt", batch.updatedAt)
                    put("isDeleted", batch.isDeleted)
                    batch.deletedAt?.let { put("deletedAt", it) }
                    batch.deletedBy?.let { put("deletedBy", it) }
                    batch.deleteReason?.let { put("deleteReason", it) }
                }
                jsonArray.put(jsonObject)
            }
            // apply() commits the preference write asynchronously.
            prefs.edit().putString(KEY_BATCHES, jsonArray.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 从本地持久化存储加载批次列表
     * 在初始化和重新加载时调用；旧的 SharedPreferences 数据会迁移到 LocalPersistence
     */
    private fun loadFromPrefs() {
        try {
            // Once LocalPersistence reports migrated it is the only source and SharedPreferences
            // is ignored. Otherwise the legacy JSON is parsed and then passed to
            // migratePurchaseBatches.
            val context = MerchantApplication.instance ?: return
            val localData = LocalPersistence.readPurchaseBatchData()
            if (localData.migrated) {
                _batches.clear()
                // distinctBy keeps the first row per id in storage order, not the newest by
                // updatedAt.
                _batches.addAll(localData.batches.map { it.toModel() }.distinctBy { it.id })
                return
            }
            val prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            val jsonStr = prefs.getString(KEY_BATCHES, null)
            // With no legacy JSON an empty list is handed to migration and the in-memory list is
            // left untouched.
            if (jsonStr.isNullOrBlank()) {
                LocalPersistence.migratePurchaseBatches(emptyList())
                return
            }
            
            // A malformed top-level string throws here, before the clear, so the list keeps its
            // content and no migration call happens.
            val jsonArray = org.json.JSONArray(jsonStr)
            // An element that fails to parse is skipped. The remaining elements are still loaded
            // and migrated.
            _batches.clear()
            
            for (i in 0 until jsonArray.length()) {
                try {
                val jsonObject = jsonArray.getJSONObject(i)
                val voucherImages = mutableListOf<String>()
                if (jsonObject.has("voucherImages")) {
                    val imagesArray = jsonObject.getJSONArray("voucherImages")
                    for (j in 0 until imagesArray.length()) {
                        voucherImages.add(imagesArray.getString(j))
                    }
                }
                
                // Required keys are read with getX, which throws on a missing key and drops only
                // that element. Optional strings read with optString count as absent when blank or
                // the literal text null, and updatedAt falls back to createdAt.
                val batch = PurchaseBatch(
                    id = jsonObject.getString("id"),
                    batchNumber = jsonObject.getString("batchNumber"),
                    productId = jsonObject.getString("productId"),
                    productName = jsonObject.getString("productName"),
                    productCode = jsonObject.optString("productCode").takeIf { it.isNotBlank() && it != "null" },
                    quantity = jsonObject.getInt("quantity"),
                    unitCost = jsonObject.getDouble("unitCost"),
                    totalCost = jsonObject.getDouble("totalCost"),
                    remainingQuantity = jsonObject.getInt("remainingQuantity"),
                    unit = jsonObject.getString("unit"),
                    supplierName = if (jsonObject.has("supplierName")) jsonObject.getString("supplierName") else null,
                    purchaseDate = jsonObject.getLong("purchaseDate"),
                    expiryDate = if (jsonObject.has("expiryDate")) jsonObject.getLong("expiryDate") else null,
                    voucherImages = voucherImages,
                    operatedBy = jsonObject.getString("operatedBy"),
                    note = if (jsonObject.has("note")) jsonObject.getString("note") else null,
                    shopId = if (jsonObject.has("shopId")) jsonObject.getString("shopId") else null,
                    createdAt = jsonObject.getLong("createdAt"),
                    updatedAt = if (jsonObject.has("updatedAt")) {
                        jsonObject.getLong("updatedAt")
                    } else {
                        jsonObject.getLong("createdAt")
                    },
                    isDeleted = jsonObject.optBoolean("isDeleted", false),
                    deletedAt = if (jsonObject.has("deletedAt")) jsonObject.optLong("deletedAt") else null,
                    deletedBy = jsonObject.optString("deletedBy").takeIf { it.isNotBlank() && it != "null" },
                    deleteReason = jsonObject.optString("deleteReason").takeIf { it.isNotBlank() && it != "null" }
                )
                _batches.add(batch)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            LocalPersistence.migratePurchaseBatches(
                _batches.map { it.toLocalEntity() }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getBatchByBatchNumber(batchNumber: String): PurchaseBatch? {
        // First live match in any shop; no shop filter applies.
        return _batches.find { it.batchNumber == batchNumber && !it.isDeleted }
    }

    fun deleteBatch(batchId: String): Boolean {
        // True only when the batch was tombstoned; a blocked request, an unknown id or an already
        // deleted id gives false.
        return deleteBatches(setOf(batchId)).deletedCount > 0
    }

    fun deleteBatches(batchIds: Set<String>): BatchDeletionResult {
        // Ids that are unknown or already deleted are ignored; ids may belong to any shop.
        val deletingBatches = _batches.filter { it.id in batchIds && !it.isDeleted }
        if (deletingBatches.isEmpty()) return BatchDeletionResult(0)

        val deletingByProduct = deletingBatches.groupBy { it.productId }
        // One product is enough to block the whole request, with nothing deleted. That happens
        // when the product is missing or when the non-negative remaining quantities of its batches
        // being deleted exceed its stock. Example: deleting batches with 6 and 5 remaining from
        // stock 10 blocks, since 11 > 10, and the product name is returned.
        val blockedProducts = deletingByProduct.mapNotNull { (productId, batches) ->
            val product = ProductRepository.getProductById(productId)
            val latestRemaining = batches.sumOf { it.remainingQuantity.coerceAtLeast(0) }
            if (product == null || latestRemaining > product.stock){
                product?.name ?: batches.first().productName
            } else null
        }.distinct()
        if (blockedProducts.isNotEmpty()) return BatchDeletionResult(0, blockedProducts)

        val affectedProductIds = deletingBatches.map { it.productId }.distinct()
        // Captured before tombstoning so updateProductStock later applies the stock that drops out
        // with the deleted batches.
        val affectedOldStocks = affectedProductIds.associateWith { getCurrentStockByProductId(it) }
        val deletedAt = System.currentTimeMillis()
        val deletedBy = MerchantApplication.getCurrentUserId()
        // Tombstones keep all batch data, including remainingQuantity, and take an updatedAt of
        // now, so sorting by updatedAt ranks them newest.
        val tombstones = deletingBatches.associate { batch ->
            batch.id to batch.copy(
                updatedAt = deletedAt,
                isDeleted = true,
                deletedAt = deletedAt,
                deletedBy = deletedBy,
                deleteReason = "用户删除采购批次"
            )
        }
        // Replaces every list entry whose id has a tombstone, in place.
        for (index in _batches.indices) {
            val batch = _batches[index]
            tombstones[batch.id]?.let { _batches[index] = it }
        }
        val deletedCount = tombstones.size
        if (deletedCount > 0) {
            saveToPrefs()
            notifyDataChanged()
            // For each product, one decrement record per batch with remaining stock, oldest first,
            // chaining quantities from the product's current stock. Example: stock 10 and batches
            // with 3 then 4 remaining give records 10 to 7 and 7 to 3.
            deletingByProduct.forEach { (productId, batches) ->
                var runningStock = ProductRepository.getProductById(productId)?.stock ?: 0
                batches.sortedBy { it.createdAt }.forEach { batch ->
                    val remaining = batch.remainingQuantity.coerceAtLeast(0)
                    val purchaseId = "purchase-batch-delete-${batch.id}"
                    // The id is built from the batch id, so the offset record is written only once
                    // per batch.
                    if (remaining > 0 && !StockRepository.hasRecord(purchaseId)) {
                        val newStock = runningStock - remaining
                        val deletedTime = Instant.ofEpochMilli(deletedAt)
                        StockRepository.addRecordOnly(
                            StockRecord(
                                id = purchaseId,
                                productId = batch.productId,
                                productName = batch.productName,
                                productCode = batch.productCode,
                                operationType = StockOperationType.DECREMENT,
                                quantity = -remaining,
                                beforeQuantity = runningStock,
                                afterQuantity = newStock,
                                unit = batch.unit,
                                unitPrice = batch.unitCost,
                                totalAmount = remaining * batch.unitCost,
                                operatedBy = batch.operatedBy,
                                reason = "批次删除",
                                note = "采购批次删除冲销：删除批次 ${batch.batchNumber}，冲销剩余库存 $remaining ${batch.unit}",
                                batchNumber = batch.batchNumber,
                                timestamp = deletedTime,
                                shopId = batch.shopId
                            )
                        )
                        runningStock = newStock
                    }
                }
            }
            // Tombstoned batches no longer count as available, so each product's diff is minus the
            // available stock that was removed.
            affectedProductIds.forEach { productId ->
                val oldStock = affectedOldStocks[productId] ?: 0
                updateProductStock(productId, oldStock)
                updateProductCostPrice(productId)
                Log.d("PurchaseBatchRepo", "★ 批量删除后更新商品库存和成本价: productId=$productId")
            }
            tombstones.values.forEach { syncBatchToApi(it) }
        }
        return BatchDeletionResult(deletedCount)
    }

    /**
     * deletedCount is zero whenever blockedProducts is non-empty.
     */
    data class BatchDeletionResult(
        val deletedCount: Int,
        val blockedProducts: List<String> = emptyList()
    )

    fun clearAll() {
        /**
         * Drops every shop's batches and tombstones and persists the empty list to both stores;
         * product stock, costs and the cloud are not touched.
         */
        _batches.clear()
        saveToPrefs()
        notifyDataChanged()
    }
    
    /**
     * 添加入库批次（不更新商品库存，用于恢复备份数据）
     */
    fun addBatchWithoutStockUpdate(batch: PurchaseBatch) {
        // Added exactly as given: no id, shop or timestamp filling, no duplicate check, no
        // observer notification and no cloud sync.
        _batches.add(batch)
        saveToPrefs()
        Log.d("PurchaseBatchRepo", "★ 恢复入库批次（不更新库存）: ${batch.batchNumber}, 商品: ${batch.productName}")
    }

    /**
     * 同步入库批次到API服务器
     */
    private fun syncBatchToApi(batch: PurchaseBatch) {
        // Unlike updateBatch, this path does not check ApiConfig.isConfigured before calling the
        // service.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = ApiSyncService.syncPurchaseBatch(batch)
                if (result.success) {
                    Log.d("PurchaseBatchRepo", "★ 入库批次同步成功: ${batch.batchNumber}")
                } else {
                    Log.e("PurchaseBatchRepo", "★ 入库批次同步失败: ${result.message}")
                }
            } catch (e: Exception) {
                Log.e("PurchaseBatchRepo", "★ 入库批次同步异常", e)
            }
        }
    }
}
