/*
 * Keeps an in-memory list of stock movement records, persists it, and ties record changes to
 * product stock. Most reads filter by the current shop id and sort newest first. Writes edit the
 * shared list, then save through saveToPrefs, then invoke registered observers, in that order.
 * Storage goes through LocalPersistence once its snapshot reports migration; before that, records
 * are parsed from a SharedPreferences JSON string and handed to LocalPersistence.migrateStockData.
 * Some writes also push stock to ProductRepository. Manual reversals go through ApiSyncService
 * when a cloud API is configured, and are applied locally otherwise.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.local.LocalPersistence
import com.caldaria.merchant.data.local.pendingStockDeleteEntity
import com.caldaria.merchant.data.local.toLocalEntity
import com.caldaria.merchant.data.local.toModel
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ReturnRecord
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.model.StockRecordItem
import com.caldaria.merchant.data.model.isOrderDeleteRollbackRecord
import com.caldaria.merchant.data.model.normalizedStockDelta
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.abs

/**
 * 库存流水仓库 - 记录库存变动操作（出入库）
 * 大部分查询按 currentShopId 过滤
 */
object StockRepository {
    /**
     * Name and keys of the SharedPreferences file that holds the JSON copy of the records and the
     * pending delete ids. saveToPrefs always writes both keys. loadFromPrefs reads them only while
     * the structured store reports no migration.
     */
    private const val PREFS_NAME = "stock_records_prefs"
    private const val KEY_RECORDS = "stock_records"
    private const val KEY_PENDING_DELETED_RECORD_IDS = "pending_deleted_record_ids"

    /**
     * Holds records from all shops together, and every query filters it. Only merges, shop
     * replacements and loads remove duplicate ids; addRecord, addRecordOnly and deleteManualRecord
     * append without checking.
     */
    private val _records = mutableListOf<StockRecord>()
    // 旧版遗留的待删除流水ID，仅持久化并记录日志
    private val pendingDeletedRecordIds = mutableSetOf<String>()
    /**
     * Callbacks run synchronously on the calling thread after each saved change, in registration
     * order.
     */
    private val observers = mutableListOf<() -> Unit>()

    /**
     * Because loading happens in the object initializer, the first access to StockRepository reads
     * storage. If MerchantApplication.instance is still null at that moment, the list stays empty
     * until reloadFromLocalStorage is called.
     */
    init {
        // 启动时加载数据
        loadFromPrefs()
    }

    /** 注册数据变更观察者 */
    fun addObserver(observer: () -> Unit) {
        // The same lambda can be added twice, and it then runs twice per change. Removal matches
        // by equality, so callers must pass the same lambda instance they registered.
        observers.add(observer)
    }

    fun removeObserver(observer: () -> Unit) {
        observers.remove(observer)
    }

    /** 通知所有观察者数据已变更 */
    private fun notifyDataChanged() {
        observers.forEach { it.invoke() }
    }

    /** 从本地存储重新加载 */
    fun reloadFromLocalStorage() {
        // Replaces in-memory state from storage but does not notify observers, so callers refresh
        // their own views.
        loadFromPrefs()
    }

    /** 获取当前店铺的所有流水记录（按时间倒序） */
    fun getAllRecords(): List<StockRecord> {
        // With no current shop selected, records from every shop are returned.
        val shopId = MerchantApplication.getCurrentShopId()
        return if (shopId != null) {
            _records.filter { it.shopId == shopId }.sortedByDescending { it.timestamp }
        } else {
            _records.sortedByDescending { it.timestamp }
        }
    }

    /**
     * 获取当前本地流水的全量去重快照（按时间倒序），不按店铺过滤。
     */
    fun getAllRecordsUnfiltered(): List<StockRecord> {
        // Sorting before distinctBy keeps the newest entry when two entries share an id, because
        // distinctBy keeps the first occurrence.
        return _records
            .sortedByDescending { it.timestamp }
            .distinctBy { it.id }
    }

    /** 合并远程流水数据到本地（同一ID保留时间最新的一条） */
    fun mergeRecords(records: List<StockRecord>) {
        // Local and incoming records are grouped by id, and the greatest timestamp wins. On a tie,
        // maxByOrNull returns the first entry, which is the local one because _records comes first
        // in the concatenation. Example: local A at 10:00 and remote A at 09:00 keeps the local A.
        val mergedByKey = (_records + records)
            .groupBy { it.id }
            .map { (_, duplicates) ->
                duplicates.maxByOrNull { it.timestamp.toEpochMilli() } ?: duplicates.first()
            }
            .sortedByDescending { it.timestamp }
        _records.clear()
        _records.addAll(mergedByKey)
        saveToPrefs()
        notifyDataChanged()
    }

    /** 用云端当前业务状态替换同店铺流水。 */
    fun replaceRecordsForShop(shopId: String?, records: List<StockRecord>) {
        // Incoming records are deduplicated, keeping the newest entry for each id.
        val normalizedRecords = records
            .sortedByDescending { it.timestamp }
            .distinctBy { it.id }
        // With a shop id, only records whose shopId equals it are dropped and the rest are kept.
        // With a null or blank shop id, the whole list is replaced, including records of other
        // shops.
        if (!shopId.isNullOrBlank()) {
            val preserved = _records.filterNot { it.shopId == shopId }
            _records.clear()
            // If a kept record from another shop shares an id with an incoming one, whichever is
            // newer survives the final distinctBy.
            _records.addAll((preserved + normalizedRecords).sortedByDescending { it.timestamp }.distinctBy { it.id })
        } else {
            _records.clear()
            _records.addAll(normalizedRecords)
        }
        saveToPrefs()
        notifyDataChanged()
    }

    /** 获取指定商品的流水记录（仅当前店铺） */
    fun getRecordsByProductId(productId: String): List<StockRecord> {
        val shopId = MerchantApplication.getCurrentShopId()
        // When a shop is selected, records with a null shopId are excluded, because the equality
        // check needs an exact match.
        return _records.filter {
            it.productId == productId && (shopId == null || it.shopId == shopId)
        }.sortedByDescending { it.timestamp }
    }

    /** 获取订单关联的库存流水（按订单ID、订单号或关联批号匹配） */
    fun getRecordsLinkedToOrder(orderId: String, orderNumber: String?, relatedBatchIds: Set<String>): List<StockRecord> {
        // No shop filter applies here. A record matches on any of three keys. Blank order numbers
        // and blank record batch ids are skipped, so empty values on both sides don't match each
        // other.
        return _records.filter { record ->
            record.relatedOrderId == orderId ||
            (!orderNumber.isNullOrBlank() && record.relatedOrderNumber == orderNumber) ||
            (!record.relatedBatchId.isNullOrBlank() && relatedBatchIds.contains(record.relatedBatchId))
        }.distinctBy { it.id }
    }

    /** 获取批号关联的出库/入库流水（无 shopId 的记录也计入） */
    fun getRecordsLinkedToBatch(batchId: String): List<StockRecord> {
        val shopId = MerchantApplication.getCurrentShopId()
        // Unlike the product queries, a record without a shopId counts for whichever shop is
        // current.
        return _records.filter { record ->
            record.relatedBatchId == batchId &&
                (shopId == null || record.shopId.isNullOrBlank() || record.shopId == shopId)
        }.distinctBy { it.id }
    }

    /** 获取指定批号是否已有真实出库流水。 */
    fun hasOutboundRecordForBatch(batchId: String): Boolean {
        // Returns true only when the net of normalizedStockDelta over the batch's records is
        // negative. For example, deltas -5 and +5 net to 0 and give false, while -5 and +2 net to
        // -3 and give true.
        return getRecordsLinkedToBatch(batchId).sumOf { it.normalizedStockDelta() } < 0
    }

    fun hasRecord(recordId: String): Boolean {
        return _records.any { it.id == recordId }
    }

    /**
     * 根据本地库存流水重算商品当前库存；没有流水时返回 null。
     */
    fun calculateCurrentStockFromRecords(productId: String): Int? {
        // Replays records oldest first. It starts from the earliest record's beforeQuantity and
        // adds every record's delta, the first record included. Example: an earliest
        // beforeQuantity of 10 with deltas +5 and -3 gives 12. The shop filter comes from
        // getRecordsByProductId.
        val records = getRecordsByProductId(productId).sortedBy { it.timestamp }
        if (records.isEmpty()) return null
        var stock = records.first().beforeQuantity
        records.forEach { stock += it.normalizedStockDelta() }
        return stock
    }

    /** 获取当前店铺的入库流水（按时间倒序） */
    fun getInboundRecords(): List<StockRecord> {
        // ADJUSTMENT and INVENTORY records are not counted as inbound here, and getOutboundRecords
        // below likewise keeps only DECREMENT.
        val shopId = MerchantApplication.getCurrentShopId()
        return _records.filter {
            it.operationType == StockOperationType.INCREMENT && (shopId == null || it.shopId == shopId)
        }.sortedByDescending { it.timestamp }
    }

    /** 获取当前店铺的出库流水（按时间倒序） */
    fun getOutboundRecords(): List<StockRecord> {
        val shopId = MerchantApplication.getCurrentShopId()
        return _records.filter {
            it.operationType == StockOperationType.DECREMENT && (shopId == null || it.shopId == shopId)
        }.sortedByDescending { it.timestamp }
    }

    /** 获取今日入库总数 */
    fun getTodayInboundCount(): Int {
        // Today is the device's date in the system default zone, and each timestamp is converted
        // to that zone before comparison.
        val today = LocalDate.now()
        val shopId = MerchantApplication.getCurrentShopId()
        return _records.filter {
            it.operationType == StockOperationType.INCREMENT &&
            it.timestamp.atZone(ZoneId.systemDefault()).toLocalDate() == today &&
            (shopId == null || it.shopId == shopId)
        }.sumOf { it.quantity }
    }

    /** 获取今日出库总数 */
    fun getTodayOutboundCount(): Int {
        val today = LocalDate.now()
        val shopId = MerchantApplication.getCurrentShopId()
        // Absolute values are summed, so a DECREMENT stored as -4 adds 4, whereas the inbound
        // total sums quantities as stored.
        return _records.filter {
            it.operationType == StockOperationType.DECREMENT &&
            it.timestamp.atZone(ZoneId.systemDefault()).toLocalDate() == today &&
            (shopId == null || it.shopId == shopId)
        }.sumOf { kotlin.math.abs(it.quantity) }
    }

    /**
     * 添加一条库存流水记录，并同步更新商品的 stock 字段。
     */
    fun addRecord(record: StockRecord): StockRecord {
        // The record's shopId is always overwritten with the current shop, even when that is null.
        // Normalizing fixes the quantity's sign and derives afterQuantity from beforeQuantity.
        // updateProductStock then copies that afterQuantity into the product, so the product ends
        // at beforeQuantity plus the signed quantity, whatever its current stock. Example:
        // DECREMENT 3 with beforeQuantity 10 sets stock to 7.
        val shopId = MerchantApplication.getCurrentShopId()
        val normalizedRecord = normalizeRecord(record)
        val newRecord = normalizedRecord.copy(
            id = if (record.id.isBlank()) UUID.randomUUID().toString() else record.id,
            shopId = shopId,
        )
        _records.add(newRecord)
        saveToPrefs()
        notifyDataChanged()
        // Runs after observers are notified, so they see the new record before the product's stock
        // has changed.
        updateProductStock(newRecord)
        return newRecord
    }

    /**
     * 仅添加流水记录，不修改任何商品库存。
     * 已配置云端且 syncToCloud 为 true 时在后台同步该流水。
     */
    fun addRecordOnly(record: StockRecord, syncToCloud: Boolean = true): StockRecord {
        // Same id and shop handling as addRecord, but the product is left untouched.
        val shopId = MerchantApplication.getCurrentShopId()
        val normalizedRecord = normalizeRecord(record)
        val newRecord = normalizedRecord.copy(
            id = if (record.id.isBlank()) UUID.randomUUID().toString() else record.id,
            shopId = shopId,
        )
        _records.add(newRecord)
        saveToPrefs()
        notifyDataChanged()
        if (syncToCloud && ApiConfig.isConfigured()) {
            // Upload runs on a new IO scope that nobody awaits. The record is already saved
            // locally, and this method returns before the upload finishes or fails.
            CoroutineScope(Dispatchers.IO).launch {
                ApiSyncService.syncSingleStockRecord(newRecord)
            }
        }
        return newRecord
    }

    /**
     * INCREMENT forces a positive quantity and DECREMENT a negative one, whatever the caller
     * passed; DECREMENT with 3 or -3 both become -3. ADJUSTMENT and INVENTORY keep the caller's
     * sign.
     */
    private fun normalizedQuantity(operationType: StockOperationType, quantity: Int): Int = when (operationType) {
        StockOperationType.INCREMENT -> abs(quantity)
        StockOperationType.DECREMENT -> -abs(quantity)
        StockOperationType.ADJUSTMENT, StockOperationType.INVENTORY -> quantity
    }

    /**
     * 判断手动流水能否单独撤销：无订单/批号关联、无行项目、本身不是撤销流水且尚未被撤销。
     */
    fun canEditManualRecord(record: StockRecord): Boolean {
        // Checks run in order, and the first one that applies decides the result.
        if (!record.relatedOrderId.isNullOrBlank()) return false
        if (!record.relatedBatchId.isNullOrBlank() || record.items.isNotEmpty()) return false
        // The reversal methods write reasons with this prefix, so this check stops a reversal from
        // being reversed itself.
        if ((record.reason ?: "").startsWith("撤销库存流水")) return false
        // Reversal ids are derived deterministically from the original id, so once a reversal
        // exists locally, the original can't be reversed again.
        if (_records.any { it.id == manualReversalOperationId(record.id) }) return false
        // 已配置云端时，带单号的手动出库不能单独撤销。
        if (ApiConfig.isConfigured() && record.operationType == StockOperationType.DECREMENT) {
            // In cloud mode a DECREMENT qualifies only without a batch number. Without cloud it
            // falls past this check, and ADJUSTMENT or INVENTORY records reach the final true.
            return record.batchNumber.isNullOrBlank()
        }
        // 带单号的手动入库不能单独撤销。
        if (record.operationType == StockOperationType.INCREMENT) {
            return record.batchNumber.isNullOrBlank()
        }
        return true
    }

    /**
     * 先拉取云端最新流水，再通过原子库存命令提交反向补偿流水；
     * 成功后合并返回的商品和流水，并重新拉取数据。
     */
    suspend fun reverseManualRecordAtomically(record: StockRecord): ApiSyncService.AtomicStockAdjustmentResult {
        // Pulls first, so the record lookup, the duplicate-reversal check and product.stock used
        // as expectedStock all reflect cloud state.
        val pullResult = ApiSyncService.pullAllData()
        if (!pullResult.success) {
            return ApiSyncService.AtomicStockAdjustmentResult(
                success = false,
                message = "读取云端流水失败，库存未发生变化",
            )
        }
        // Looks the record up again after the pull and requires the same shopId. From here on, the
        // caller's copy supplies only its id.
        val freshRecord = _records.firstOrNull { it.id == record.id && it.shopId == record.shopId }
            ?: return ApiSyncService.AtomicStockAdjustmentResult(
                success = false,
                message = "云端没有这条流水，库存未发生变化",
            )
        // Calling again after a completed reversal reports success without submitting a second
        // adjustment.
        if (_records.any { it.id == manualReversalOperationId(record.id) }) {
            return ApiSyncService.AtomicStockAdjustmentResult(success = true, message = "该流水已撤销")
        }
        if (!canEditManualRecord(freshRecord)) {
            return ApiSyncService.AtomicStockAdjustmentResult(false, "该流水已撤销或不能单独撤销")
        }
        val product = ProductRepository.getProductById(freshRecord.productId)
            ?: return ApiSyncService.AtomicStockAdjustmentResult(false, "商品不存在，请刷新后重试")
        // Submits the negation of the original's delta, so an original delta of -4 submits +4 as
        // an ADJUSTMENT.
        val stockDelta = -freshRecord.normalizedStockDelta()
        if (stockDelta == 0) return ApiSyncService.AtomicStockAdjustmentResult(false, "原流水数量为零，无法撤销")
        // operationId is derived from the record id, so every retry for the same record submits
        // the same id.
        val result = ApiSyncService.adjustStockAtomically(
            operationId = manualReversalOperationId(record.id),
            productId = freshRecord.productId,
            operationType = StockOperationType.ADJUSTMENT,
            quantity = stockDelta,
            expectedStock = product.stock,
            warehouseId = freshRecord.warehouseId,
            operatedBy = MerchantApplication.getCurrentUserDisplayName(),
            reason = "撤销库存流水 ${record.id}",
            note = "保留原流水，通过反向补偿撤销",
        )
        // On success, the returned product is saved without a cloud push, the returned record is
        // merged, and then all data is pulled again. The second pull's result does not affect the
        // returned value.
        if (result.success) {
            result.product?.let { ProductRepository.updateProduct(it, syncToCloud = false) }
            result.record?.let { mergeRecords(listOf(it)) }
            ApiSyncService.pullAllData()
        }
        return result
    }

    /**
     * A name-based (version 3) UUID of a fixed prefix plus the record id, so the same record id
     * always yields the same reversal id.
     */
    private fun manualReversalOperationId(recordId: String): String =
        UUID.nameUUIDFromBytes("manual-stock-reversal:$recordId".toByteArray(Charsets.UTF_8)).toString()

    /**
     * Local reversal: it appends a compensating ADJUSTMENT and keeps the original record. It
     * returns false with nothing changed in cloud mode, for an unknown id, for a record that
     * canEditManualRecord rejects, or for a missing product.
     */
    fun deleteManualRecord(recordId: String): Boolean {
        // 已配置云端时不在本地撤销手动流水。
        if (ApiConfig.isConfigured()) return false
        val recordIndex = _records.indexOfFirst { it.id == recordId }
        if (recordIndex < 0) return false
        val record = _records[recordIndex]
        if (!canEditManualRecord(record)) return false
        val product = ProductRepository.getProductById(record.productId) ?: return false
        val oldStock = product.stock
        // A DECREMENT may have a manual outbound document that matches its batch number.
        // StockOutRepository rolls that back, and the product is then re-read instead of being
        // adjusted here.
        val linkedOutbound = if (record.operationType == StockOperationType.DECREMENT) {
            StockOutRepository.getManualRecordByOutboundNumber(record.batchNumber)
        } else {
            null
        }
        // A failed rollback returns false before any local change has been made.
        if (linkedOutbound != null && !StockOutRepository.rollbackOutbound(linkedOutbound.id)) return false
        // For records added through this repository the stored quantity is already signed, so a
        // stored -3 adds 3 back.
        val stockDelta = -record.quantity
        val updatedProduct = if (linkedOutbound != null) {
            ProductRepository.getProductById(record.productId)
        } else {
            applyProductStockDelta(record.productId, stockDelta)
        } ?: return false
        // The reversal's quantity is the product's actual stock change rather than
        // -record.quantity, so it also reflects a stock change made by the outbound rollback.
        // Example: old stock 7 and new stock 10 give quantity 3, before 7 and after 10. All other
        // fields, shop and links included, are copied from the original.
        val reversalRecord = record.copy(
            id = manualReversalOperationId(record.id),
            operationType = StockOperationType.ADJUSTMENT,
            quantity = updatedProduct.stock - oldStock,
            beforeQuantity = oldStock,
            afterQuantity = updatedProduct.stock,
            reason = "撤销库存流水 ${record.id}",
            batchNumber = null,
            timestamp = java.time.Instant.now(),
            note = "保留原流水，通过反向补偿撤销",
        )
        // Appended without updateProductStock, because stock has already been changed above.
        // Nothing is sent to the cloud.
        _records.add(reversalRecord)
        saveToPrefs()
        notifyDataChanged()
        return true
    }

    /**
     * afterQuantity is always recomputed from beforeQuantity plus the signed quantity, and any
     * value the caller set is ignored. Example: INCREMENT 5 from 10 gives 15.
     */
    private fun normalizeRecord(record: StockRecord): StockRecord {
        val normalizedQuantity = normalizedQuantity(record.operationType, record.quantity)
        return record.copy(
            quantity = normalizedQuantity,
            afterQuantity = record.beforeQuantity + normalizedQuantity,
        )
    }

    /**
     * orderStock becomes the new stock minus the quantity reserved by pending orders. Example:
     * stock 10, delta -3, reserved 2 gives stock 7 and available 5. A zero delta returns the
     * product without writing it.
     */
    private fun applyProductStockDelta(productId: String, stockDelta: Int): Product? {
        val product = ProductRepository.getProductById(productId) ?: return null
        if (stockDelta == 0) return product
        val now = System.currentTimeMillis()
        // A product absent from the reservation map counts as zero reserved, so its orderStock
        // equals its new stock.
        val reservationByProduct = OrderRepository.getPendingReservationByProduct()
        val reservation = reservationByProduct[productId] ?: 0
        val updatedStock = product.stock + stockDelta
        val availableQty = updatedStock - reservation
        val updatedProduct = product.copy(
            stock = updatedStock,
            orderStock = availableQty,
            stockUpdatedAt = now,
            updatedAt = now,
        )
        // Called with default arguments, unlike the reversal path, which passes syncToCloud =
        // false.
        ProductRepository.updateProduct(updatedProduct)
        return updatedProduct
    }

    /**
     * 旧版遗留的待删除流水ID只记录日志，不执行云端删除。
     */
    suspend fun retryPendingRecordDeletes(): Int {
        // The pending set is neither cleared nor changed here, so it stays persisted across saves.
        if (pendingDeletedRecordIds.isNotEmpty()) {
            Log.w(
                "StockRepository",
                "隔离 ${pendingDeletedRecordIds.size} 条旧版待删除库存流水，未执行云端删除",
            )
        }
        return 0
    }

    private fun updateProductStock(record: StockRecord) {
        // Every operation type sets stock to the record's afterQuantity, an absolute value rather
        // than a delta. orderStock is not recomputed here, unlike in applyProductStockDelta. A
        // missing product is skipped without error.
        val product = ProductRepository.getProductById(record.productId) ?: return
        val newStock = when (record.operationType) {
            StockOperationType.INCREMENT -> record.afterQuantity
            StockOperationType.DECREMENT -> record.afterQuantity
            StockOperationType.ADJUSTMENT -> record.afterQuantity
            StockOperationType.INVENTORY -> record.afterQuantity
        }
        val updatedProduct = product.copy(
            stock = newStock,
            updatedAt = System.currentTimeMillis(),
        )
        ProductRepository.updateProduct(updatedProduct)
    }

    fun deleteRecord(recordId: String) {
        // Removes every entry with that id, then saves and notifies even when nothing matched.
        // Product stock is not touched.
        _records.removeAll { it.id == recordId }
        saveToPrefs()
        notifyDataChanged()
    }

    /** 根据订单ID删除所有关联流水（支持拆单场景的批号过滤） */
    fun deleteRecordsByOrderId(orderId: String, relatedBatchIds: Set<String> = emptySet()): Int {
        // Unlike getRecordsLinkedToOrder, this does not match on order number and applies no shop
        // filter. The count is of distinct ids, so duplicate entries sharing one id count once but
        // are all removed.
        val idsToDelete = _records.filter { record ->
            record.relatedOrderId == orderId ||
            (!record.relatedBatchId.isNullOrBlank() && relatedBatchIds.contains(record.relatedBatchId))
        }.map { it.id }.toSet()
        val count = idsToDelete.size
        if (count > 0) {
            _records.removeAll { idsToDelete.contains(it.id) }
            saveToPrefs()
            notifyDataChanged()
        }
        return count
    }

    /**
     * 删除订单关联流水，并一并删除匹配到的旧版退货补偿流水。
     */
    fun deleteRecordsByOrder(order: Order, relatedBatchIds: Set<String> = emptySet()): Int {
        val directIds = _records.filter { record ->
            record.relatedOrderId == order.id ||
                (!record.relatedBatchId.isNullOrBlank() && relatedBatchIds.contains(record.relatedBatchId))
        }.map { it.id }.toMutableSet()
        // Legacy matches join the same set, so a record found both directly and as a legacy match
        // is counted and removed once.
        directIds += findLegacyReturnRecordIds(order, order.returnRecords)
        val count = directIds.size
        if (count > 0) {
            _records.removeAll { directIds.contains(it.id) }
            saveToPrefs()
            notifyDataChanged()
        }
        return count
    }

    /**
     * 删除订单关联流水，但保留订单删除回滚流水。
     */
    fun deleteNonRollbackRecordsByOrderId(orderId: String, relatedBatchIds: Set<String> = emptySet()): Int {
        val idsToDelete = _records.filter { record ->
            val linked = record.relatedOrderId == orderId ||
                (!record.relatedBatchId.isNullOrBlank() && relatedBatchIds.contains(record.relatedBatchId))
            // Records for which isOrderDeleteRollbackRecord is true stay even when they are linked
            // to the order.
            linked && !record.isOrderDeleteRollbackRecord()
        }.map { it.id }.toSet()
        val count = idsToDelete.size
        if (count > 0) {
            _records.removeAll { idsToDelete.contains(it.id) }
            saveToPrefs()
            notifyDataChanged()
        }
        return count
    }

    /** 根据批号删除所有关联的流水记录 */
    fun deleteRecordsByBatchNumber(batchNumber: String): Int {
        // Matches on batchNumber, not relatedBatchId, across all shops. Saving and notifying
        // happen only when something is removed.
        val count = _records.count { it.batchNumber == batchNumber }
        if (count > 0) {
            _records.removeAll { it.batchNumber == batchNumber }
            saveToPrefs()
            notifyDataChanged()
        }
        return count
    }

    /**
     * 匹配旧版本没有订单关联的退货补偿流水。
     * 按商品和数量筛选，取时间最接近退货记录的一条。
     */
    private fun findLegacyReturnRecordIds(order: Order, returnRecords: List<ReturnRecord>): Set<String> {
        // Returns are processed oldest first, and each returned item claims at most one record.
        // matchedIds stops a record claimed by an earlier item from being claimed again. The
        // candidates are DECREMENT records of the same product with an equal absolute quantity,
        // from any order or shop, and the one closest in time to the return wins.
        if (returnRecords.isEmpty()) return emptySet()
        val matchedIds = mutableSetOf<String>()
        returnRecords.sortedBy { it.createdAt }.forEach { returnRecord ->
            returnRecord.items.forEach { item ->
                val productId = resolveReturnProductId(order, item.orderItemId) ?: return@forEach
                val quantity = item.quantity.toInt()
                // Items whose quantity converts to zero or less are skipped.
                if (quantity <= 0) return@forEach
                // Ties on time distance go to the earlier entry in _records, since minByOrNull
                // keeps the first minimum.
                val candidate = _records
                    .asSequence()
                    .filter { record ->
                        record.id !in matchedIds &&
                            record.productId == productId &&
                            record.operationType == StockOperationType.DECREMENT &&
                            kotlin.math.abs(record.quantity) == quantity
                    }
                    .minByOrNull { record ->
                        kotlin.math.abs(record.timestamp.toEpochMilli() - returnRecord.createdAt)
                    }
                candidate?.id?.let { matchedIds.add(it) }
            }
        }
        return matchedIds
    }

    private fun resolveReturnProductId(order: Order, orderItemId: String): String? {
        // A non-blank productId on the matching order item takes precedence.
        val item = order.items.firstOrNull { it.id == orderItemId }
        item?.productId?.takeIf(String::isNotBlank)?.let { return it }
        // Otherwise only ids starting with extra_ are parsed, by taking the text after the last
        // underscore: extra_17_p42 gives p42 and extra_ gives null.
        if (!orderItemId.startsWith("extra_")) return null
        return orderItemId.substringAfterLast('_').takeIf { it.isNotBlank() && it != orderItemId }
    }

    /** 生成入库单号 RKyyyyMMddXXXX */
    fun generateInboundNumber(): String {
        // The sequence is the count of today's INCREMENT records across all shops plus one, padded
        // to four digits. With 3 inbound records today, the number ends in 0004.
        val dateStr = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))
        val todayIn = _records.filter {
            it.operationType == StockOperationType.INCREMENT &&
            it.timestamp.atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now()
        }
        val seq = todayIn.size + 1
        return "RK$dateStr${String.format("%04d", seq)}"
    }

    /** 生成出库单号 CKyyyyMMddXXXX */
    fun generateOutboundNumber(): String {
        // Same scheme, counting DECREMENT records and using the CK prefix.
        val dateStr = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))
        val todayOut = _records.filter {
            it.operationType == StockOperationType.DECREMENT &&
            it.timestamp.atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now()
        }
        val seq = todayOut.size + 1
        return "CK$dateStr${String.format("%04d", seq)}"
    }

    // ===== 持久化 =====
    private fun saveToPrefs() {
        // Writes the same state twice: structured entities through
        // LocalPersistence.replaceStockData, then a JSON copy in SharedPreferences. Pending
        // deletes are tagged with the shop and user current at save time. Exceptions are printed
        // and swallowed, so callers can't tell whether the save completed, and nothing is written
        // while the application instance is null.
        try {
            val app = MerchantApplication.instance ?: return
            val prefs = app.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            LocalPersistence.replaceStockData(
                records = _records.map { it.toLocalEntity() },
                pendingDeletes = pendingDeletedRecordIds.map { recordId ->
                    pendingStockDeleteEntity(
                        recordId = recordId,
                        shopId = MerchantApplication.getCurrentShopId(),
                        userId = MerchantApplication.getCurrentUserId(),
                    )
                },
            )
            // This layout must match what loadFromPrefs parses. Null optional fields are omitted,
            // and the loader detects them with has(), so renaming a key here needs the same change
            // there.
            val arr = JSONArray()
            for (record in _records) {
                val obj = JSONObject()
                obj.put("id", record.id)
                obj.put("productId", record.productId)
                obj.put("productName", record.productName)
                record.productCode?.let { obj.put("productCode", it) }
                obj.put("operationType", record.operationType.name)
                obj.put("quantity", record.quantity)
                obj.put("beforeQuantity", record.beforeQuantity)
                obj.put("afterQuantity", record.afterQuantity)
                obj.put("unit", record.unit)
                record.unitPrice?.let { obj.put("unitPrice", it) }
                record.totalAmount?.let { obj.put("totalAmount", it) }
                obj.put("operatedBy", record.operatedBy)
                record.reason?.let { obj.put("reason", it) }
                record.batchNumber?.let { obj.put("batchNumber", it) }
                obj.put("voucherImages", JSONArray(record.voucherImages))
                record.supplierName?.let { obj.put("supplierName", it) }
                obj.put("timestamp", record.timestamp.toEpochMilli())
                record.note?.let { obj.put("note", it) }
                record.shopId?.let { obj.put("shopId", it) }
                record.relatedOrderId?.let { obj.put("relatedOrderId", it) }
                record.relatedOrderNumber?.let { obj.put("relatedOrderNumber", it) }
                record.relatedBatchId?.let { obj.put("relatedBatchId", it) }
                record.relatedBatchNumber?.let { obj.put("relatedBatchNumber", it) }
                // items is written only when non-empty, and the loader treats a missing array as
                // an empty list.
                if (record.items.isNotEmpty()) {
                    val itemsArr = JSONArray()
                    for (item in record.items) {
                        val itemObj = JSONObject()
                        itemObj.put("productId", item.productId)
                        itemObj.put("productName", item.productName)
                        item.productCode?.let { itemObj.put("productCode", it) }
                        itemObj.put("quantity", item.quantity)
                        itemObj.put("unit", item.unit)
                        item.unitPrice?.let { itemObj.put("unitPrice", it) }
                        itemsArr.put(itemObj)
                    }
                    obj.put("items", itemsArr)
                }
                arr.put(obj)
            }
            // apply() commits asynchronously, while the in-memory list has already changed.
            prefs.edit()
                .putString(KEY_RECORDS, arr.toString())
                .putString(KEY_PENDING_DELETED_RECORD_IDS, JSONArray(pendingDeletedRecordIds.toList()).toString())
                .apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadFromPrefs() {
        try {
            MerchantApplication.instance ?: return
            val structuredSnapshot = LocalPersistence.readStockData()
            // After migration the structured store is the only source, and the JSON in
            // SharedPreferences is no longer read.
            if (structuredSnapshot.migrated) {
                _records.clear()
                // Duplicate ids from storage keep their first occurrence.
                _records.addAll(structuredSnapshot.records.map { it.toModel() }.distinctBy { it.id })
                pendingDeletedRecordIds.clear()
                pendingDeletedRecordIds.addAll(structuredSnapshot.pendingDeletes.map { it.recordId })
                return
            }
            val prefs = MerchantApplication.instance!!.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            // Pending ids are read before records, so they are migrated even when no record JSON
            // exists.
            pendingDeletedRecordIds.clear()
            val pendingArr = JSONArray(prefs.getString(KEY_PENDING_DELETED_RECORD_IDS, "[]") ?: "[]")
            for (i in 0 until pendingArr.length()) {
                pendingDeletedRecordIds.add(pendingArr.optString(i))
            }
            val json = prefs.getString(KEY_RECORDS, null)
            // On this path the in-memory list is not cleared, and an empty record set is migrated
            // along with the pending ids.
            if (json.isNullOrBlank()) {
                LocalPersistence.migrateStockData(
                    emptyList(),
                    pendingDeletedRecordIds.map { recordId ->
                        pendingStockDeleteEntity(
                            recordId = recordId,
                            shopId = MerchantApplication.getCurrentShopId(),
                            userId = MerchantApplication.getCurrentUserId(),
                        )
                    },
                )
                return
            }
            val arr = JSONArray(json)
            // A malformed entry is logged and skipped, so the remaining records still load and
            // the migration below still runs.
            _records.clear()
            // The try wraps each loop body, so a bad element is skipped and the loop continues
            // with the next index.
            for (i in 0 until arr.length()) try {
                val obj = arr.getJSONObject(i)
                // 安全读取voucherImages
                val voucherImages = mutableListOf<String>()
                if (obj.has("voucherImages")) {
                    val imgArr = obj.getJSONArray("voucherImages")
                    for (j in 0 until imgArr.length()) {
                        voucherImages.add(imgArr.getString(j))
                    }
                }
                // 安全读取items行项目
                val items = mutableListOf<StockRecordItem>()
                if (obj.has("items")) {
                    val itemsArr = obj.getJSONArray("items")
                    for (j in 0 until itemsArr.length()) {
                        val itemObj = itemsArr.getJSONObject(j)
                        items.add(StockRecordItem(
                            productId = itemObj.getString("productId"),
                            productName = itemObj.getString("productName"),
                            productCode = if (itemObj.has("productCode")) itemObj.getString("productCode") else null,
                            quantity = itemObj.getInt("quantity"),
                            unit = if (itemObj.has("unit")) itemObj.getString("unit") else "袋",
                            unitPrice = if (itemObj.has("unitPrice")) itemObj.getDouble("unitPrice") else null,
                        ))
                    }
                }
                // Required fields are read with getString, getInt or getLong, which throw when the
                // field is absent. valueOf throws on an unknown operationType name. Either error
                // sends the entry to the catch below.
                val record = StockRecord(
                    id = obj.getString("id"),
                    productId = obj.getString("productId"),
                    productName = obj.getString("productName"),
                    productCode = if (obj.has("productCode")) obj.getString("productCode") else null,
                    operationType = StockOperationType.valueOf(obj.getString("operationType")),
                    quantity = obj.getInt("quantity"),
                    beforeQuantity = obj.getInt("beforeQuantity"),
                    afterQuantity = obj.getInt("afterQuantity"),
                    unit = obj.getString("unit"),
                    unitPrice = if (obj.has("unitPrice")) obj.getDouble("unitPrice") else null,
                    totalAmount = if (obj.has("totalAmount")) obj.getDouble("totalAmount") else null,
                    operatedBy = obj.getString("operatedBy"),
                    reason = if (obj.has("reason")) obj.getString("reason") else null,
                    batchNumber = if (obj.has("batchNumber")) obj.getString("batchNumber") else null,
                    voucherImages = voucherImages,
                    supplierName = if (obj.has("supplierName")) obj.getString("supplierName") else null,
                    timestamp = java.time.Instant.ofEpochMilli(obj.getLong("timestamp")),
                    note = if (obj.has("note")) obj.getString("note") else null,
                    shopId = if (obj.has("shopId")) obj.getString("shopId") else null,
                    relatedOrderId = if (obj.has("relatedOrderId")) obj.getString("relatedOrderId") else null,
                    relatedOrderNumber = if (obj.has("relatedOrderNumber")) obj.getString("relatedOrderNumber") else null,
                    relatedBatchId = if (obj.has("relatedBatchId")) obj.getString("relatedBatchId") else null,
                    relatedBatchNumber = if (obj.has("relatedBatchNumber")) obj.getString("relatedBatchNumber") else null,
                    items = items,
                )
                _records.add(record)
            } catch (e: Exception) {
                Log.w("StockRepository", "跳过无法解析的库存流水 #$i", e)
            }
            // Runs after parsing even when some entries were skipped, so only the entries that
            // parsed reach the structured store.
            LocalPersistence.migrateStockData(
                records = _records.map { it.toLocalEntity() },
                pendingDeletes = pendingDeletedRecordIds.map { recordId ->
                    pendingStockDeleteEntity(
                        recordId = recordId,
                        shopId = MerchantApplication.getCurrentShopId(),
                        userId = MerchantApplication.getCurrentUserId(),
                    )
                },
            )
        } catch (e: Exception) {
            // An error here, such as an unparsable top-level array, leaves the list as it stood
            // when the error occurred.
            e.printStackTrace()
        }
    }

    /**
     * 手动流水不支持在本地修改，始终返回 null。
     */
    fun updateManualRecord(recordId: String, quantity: Int, reason: String?, note: String?): StockRecord? {
        // All arguments are ignored, and nothing is saved or notified.
        return null
    }
}
