/*
 * Keeps an in-memory list of outbound stock records, stored as one JSON array in SharedPreferences
 * and loaded once when the object is first used. Records are created on two paths. fifoOutbound
 * takes quantities from purchase batches through PurchaseBatchRepository and keeps the batch
 * allocations. batchOutbound deducts product stock directly through ProductRepository and keeps
 * per-item lines with no allocations. Each write method then rewrites the whole stored array,
 * calls the registered observers and, for new records, posts the record to the backend on an IO
 * coroutine without waiting. Reads are narrowed to the current shop when one is set.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.BatchAllocation
import com.caldaria.merchant.data.model.FifoOutboundResult
import com.caldaria.merchant.data.model.OutboundItem
import com.caldaria.merchant.data.model.OutboundType
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.StockOutRecord
import com.caldaria.merchant.data.model.StockRecord
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 出库记录仓库（使用key-value存储）
 */
object StockOutRepository {

    /**
     * The whole list lives under this one key in this one preference file, and saveToPrefs
     * replaces the stored string on every write.
     */
    private const val PREFS_NAME = "stock_out_prefs"
    private const val KEY_RECORDS = "stock_out_records"

    /**
     * Holds records for every shop; shop filtering happens only when reading. New records are
     * appended, so list order is creation order, which replaceManualOutbound depends on when it
     * picks the last match.
     */
    private val _records = mutableListOf<StockOutRecord>()

    /**
     * Callbacks take no arguments and are run on the thread that made the change, so a listener
     * has to read the data again through the getters.
     */
    private val observers = mutableListOf<() -> Unit>()

    /**
     * Runs on first access to the object; with no application instance or no stored string the
     * list starts empty.
     */
    init {
        loadFromPrefs()
    }

    fun addObserver(observer: () -> Unit) {
        observers.add(observer)
    }

    /**
     * Removal matches by equality, so the caller must pass the same function instance it
     * registered.
     */
    fun removeObserver(observer: () -> Unit) {
        observers.remove(observer)
    }

    private fun notifyDataChanged() {
        observers.forEach { it() }
    }

    /**
     * Returns a new list, newest first by createdAt. With a shop set, only that shop's records are
     * included; records whose shopId is null are then left out.
     */
    fun getAllRecords(): List<StockOutRecord> {
        val currentShopId = com.caldaria.merchant.MerchantApplication.getCurrentShopId()
        return if (currentShopId != null) {
            _records.filter { it.shopId == currentShopId }.sortedByDescending { it.createdAt }
        } else {
            // 如果没有门店信息，返回所有记录
            _records.sortedByDescending { it.createdAt }
        }
    }

    /**
     * Uses the same shop rule as getAllRecords: a null current shop matches records of all shops.
     */
    fun getRecordsByProductId(productId: String): List<StockOutRecord> {
        val currentShopId = com.caldaria.merchant.MerchantApplication.getCurrentShopId()
        return _records.filter {
            it.productId == productId && (currentShopId == null || it.shopId == currentShopId)
        }.sortedByDescending { it.createdAt }
    }

    fun getRecordsByOrderId(orderId: String): List<StockOutRecord> {
        // No shop filter and no sorting, so records come back in creation order.
        return _records.filter { it.relatedOrderId == orderId }
    }

    /**
     * 根据批次ID查询该批次的所有出库记录，并汇总各商品的出库数量
     * 返回 Map<productId, totalQuantity>
     */
    fun getOutboundQuantitiesByBatchId(batchId: String): Map<String, Int> {
        // Each record is counted from exactly one source, in this priority: item lines, then batch
        // allocations, then the record's own productId and quantity. For example, a record with
        // items A×3 and B×2, plus a record with allocations A×4, gives {A=7, B=2}.
        val result = mutableMapOf<String, Int>()
        val records = _records.filter { it.relatedBatchId == batchId }
        for (record in records) {
            if (record.items.isNotEmpty()) {
                // 多品种出库记录：从 items 中汇总
                for (item in record.items) {
                    result[item.productId] = (result[item.productId] ?: 0) + item.quantity
                }
            } else if (record.batchAllocations.isNotEmpty()) {
                // 从 batchAllocations 中按 productId 汇总
                val byProduct = record.batchAllocations.groupBy { allocation ->
                    allocation.productId ?: record.productId // 无productId时用record.productId
                }
                // Allocations without their own productId are grouped under the record's
                // productId, so older allocations still land on a product.
                for ((productId, allocations) in byProduct) {
                    result[productId] = (result[productId] ?: 0) + allocations.sumOf { it.quantity }
                }
            } else if (record.productId.isNotBlank() && record.quantity > 0) {
                // 单品出库记录
                result[record.productId] = (result[record.productId] ?: 0) + record.quantity
            }
        }
        return result
    }

    /**
     * Matches records tied to the order id or to any of the given batch ids. A blank or null batch
     * id never matches, and distinctBy keeps only the first record for each id.
     */
    private fun getRecordsLinkedToOrder(orderId: String, relatedBatchIds: Set<String> = emptySet()): List<StockOutRecord> {
        return _records.filter { record ->
            record.relatedOrderId == orderId || (!record.relatedBatchId.isNullOrBlank() && relatedBatchIds.contains(record.relatedBatchId))
        }.distinctBy { it.id }
    }

    /**
     * Sums quantities, not the number of records. A batchOutbound record carries the total across
     * all its lines, so two records today of 5 and 3 units give 8.
     */
    fun getTodayOutboundCount(): Int {
        val today = LocalDate.now()
        val currentShopId = com.caldaria.merchant.MerchantApplication.getCurrentShopId()
        return _records.filter {
            // createdAt is in epoch milliseconds and is converted to a date in the device's time
            // zone.
            val date = Instant.ofEpochMilli(it.createdAt).atZone(ZoneId.systemDefault()).toLocalDate()
            date == today && (currentShopId == null || it.shopId == currentShopId)
        }.sumOf { it.quantity }
    }

    /**
     * Uses the same today-and-shop filter as getTodayOutboundCount but adds up totalCost instead
     * of quantity.
     */
    fun getTodayOutboundCost(): Double {
        val today = LocalDate.now()
        val currentShopId = com.caldaria.merchant.MerchantApplication.getCurrentShopId()
        return _records.filter {
            val date = Instant.ofEpochMilli(it.createdAt).atZone(ZoneId.systemDefault()).toLocalDate()
            date == today && (currentShopId == null || it.shopId == currentShopId)
        }.sumOf { it.totalCost }
    }

    fun getRecordById(recordId: String): StockOutRecord? {
        return _records.find { it.id == recordId }
    }

    /**
     * 按出库单号查找手工出库记录（未关联订单、批次且无商品明细）
     */
    fun getManualRecordByOutboundNumber(outboundNumber: String?): StockOutRecord? {
        // A null or blank number returns null without scanning.
        if (outboundNumber.isNullOrBlank()) return null
        // The first record in list order wins if several share the number; a record that has items
        // or is linked to an order or batch never matches.
        return _records.firstOrNull {
            it.outboundNumber == outboundNumber &&
                it.relatedOrderId.isNullOrBlank() &&
                it.relatedBatchId.isNullOrBlank() &&
                it.items.isEmpty()
        }
    }

    /**
     * 用新的数量重新执行手工出库：先回退原记录，再按FIFO重新出库
     */
    fun replaceManualOutbound(record: StockOutRecord, quantity: Int, reason: String?, note: String?): StockOutRecord? {
        // Checks run before anything changes: a non-positive quantity, a record that is not the
        // manual record for its number, or too little stock all return null with the data
        // untouched.
        if (quantity <= 0) return null
        val manualRecord = getManualRecordByOutboundNumber(record.outboundNumber)
        // When no manual record exists for the number, manualRecord is null, the ids differ, and
        // the call stops here.
        if (manualRecord?.id != record.id) return null
        // 可用库存 = 当前库存 + 原出库数量
        if (PurchaseBatchRepository.getCurrentStockByProductId(record.productId) + record.quantity < quantity) {
            return null
        }
        // The rollback has to come first so that fifoDeduct sees the freed batch quantities.
        if (!rollbackOutbound(record.id)) return null

        // The new record gets a fresh id and outbound number. It has no order or batch link, so it
        // stays a manual record. A blank reason or note is stored as null.
        val result = fifoOutbound(
            productId = record.productId,
            productName = record.productName,
            quantity = quantity,
            unit = record.unit,
            outboundType = record.outboundType,
            operatedBy = record.operatedBy,
            reason = reason?.trim()?.takeIf { it.isNotBlank() },
            note = note?.trim()?.takeIf { it.isNotBlank() }
        )
        if (!result.success) return null

        // fifoOutbound appends, so the last unlinked record for this product is the one just
        // created.
        return _records.lastOrNull {
            it.productId == record.productId &&
                it.relatedOrderId.isNullOrBlank() &&
                it.relatedBatchId.isNullOrBlank()
        }
    }

    /**
     * FIFO出库操作
     * @param productId 产品ID
     * @param productName 商品名称
     * @param quantity 出库数量
     * @param unit 单位
     * @param outboundType 出库类型
     * @param operatedBy 操作人
     * @param relatedOrderId 关联订单ID
     * @param relatedOrderItemId 关联订单明细ID
     * @param reason 出库原因
     * @param note 备注
     */
    fun fifoOutbound(
        productId: String,
        productName: String,
        quantity: Int,
        unit: String,
        outboundType: OutboundType,
        operatedBy: String,
        relatedOrderId: String? = null,
        relatedOrderItemId: String? = null,
        reason: String? = null,
        note: String? = null
    ): FifoOutboundResult {
        // fifoDeduct yields batch and quantity pairs, or null when stock is short; in that case no
        // record is made and nothing is saved.
        val deductions = PurchaseBatchRepository.fifoDeduct(productId, quantity)
            ?: return FifoOutboundResult.failure("库存不足，无法出库")

        val batchAllocations = deductions.map { (batch, qty) ->
            BatchAllocation(
                batchId = batch.id,
                batchNumber = batch.batchNumber,
                quantity = qty,
                unitCost = batch.unitCost,
                productId = productId
            )
        }

        // Total cost is the sum of each allocation's allocationCost. Unit cost is the average over
        // the requested quantity, so 30.0 over 4 units gives 7.5, and a zero quantity gives 0.0
        // instead of dividing by zero.
        val totalCost = batchAllocations.sumOf { it.allocationCost }
        val unitCost = if (quantity > 0) totalCost / quantity else 0.0

        // 获取当前门店ID
        val currentShopId = com.caldaria.merchant.MerchantApplication.getCurrentShopId()

        // Items stay empty and allocations are filled, which is the shape that rollbackOutbound
        // can return to the batches.
        val record = StockOutRecord(
            id = UUID.randomUUID().toString(),
            outboundNumber = generateOutboundNumber(),
            productId = productId,
            productName = productName,
            quantity = quantity,
            unitCost = unitCost,
            totalCost = totalCost,
            unit = unit,
            outboundType = outboundType,
            relatedOrderId = relatedOrderId,
            relatedOrderItemId = relatedOrderItemId,
            batchAllocations = batchAllocations,
            operatedBy = operatedBy,
            reason = reason,
            note = note,
            shopId = currentShopId,
            createdAt = System.currentTimeMillis()
        )

        // The record is appended, persisted and announced before the sync is started. The sync
        // runs on its own, so this method returns without waiting and a sync failure is only
        // logged.
        _records.add(record)
        saveToPrefs()
        notifyDataChanged()

        // 同步到API
        syncRecordToApi(record)

        // The result carries the allocations and the outbound number, but not the new record id.
        return FifoOutboundResult.success(
            allocations = batchAllocations,
            outboundNumber = record.outboundNumber
        )
    }

    /**
     * Allocations are grouped by product, falling back to the record's productId, and each group
     * goes back to its batches through fifoRollback before the record is removed. A record from
     * batchOutbound has no allocations, so only the record is removed and product stock is not
     * changed. An unknown id returns false with nothing changed.
     */
    fun rollbackOutbound(recordId: String): Boolean {
        val record = getRecordById(recordId)
        if (record != null) {
            val byProduct = record.batchAllocations.groupBy { allocation ->
                allocation.productId ?: record.productId
            }
            for ((productId, allocations) in byProduct) {
                val allocationData = allocations.map { Pair(it.batchId, it.quantity) }
                PurchaseBatchRepository.fifoRollback(productId, allocationData)
            }
            // This removes every record carrying that id, not just the first one.
            _records.removeAll { it.id == recordId }
            saveToPrefs()
            notifyDataChanged()
            return true
        }
        return false
    }

    /**
     * Only records with a matching relatedOrderId are rolled back; batch-linked records are not
     * included. The return value counts records rolled back.
     */
    fun rollbackByOrderId(orderId: String): Int {
        val records = getRecordsByOrderId(orderId)
        var count = 0
        for (record in records) {
            if (rollbackOutbound(record.id)) {
                count++
            }
        }
        return count
    }

    /**
     * 根据订单ID删除所有关联的出库记录（不恢复库存）
     */
    fun deleteRecordsByOrderId(orderId: String, relatedBatchIds: Set<String> = emptySet()): Int {
        // Removes the linked records without touching any stock; the count is the number of
        // distinct ids removed, and nothing is saved when it is zero.
        val records = getRecordsLinkedToOrder(orderId, relatedBatchIds)
        val idsToDelete = records.map { it.id }.toSet()
        val count = idsToDelete.size
        if (count > 0) {
            _records.removeAll { it.id in idsToDelete }
            saveToPrefs()
            notifyDataChanged()
        }
        return count
    }

    /**
     * 根据订单ID回退所有关联的出库记录（同时添加库存回退记录）
     * 用于订单删除时，将已出库商品的库存加回
     */
    fun revertOutboundByOrderId(orderId: String, orderNumber: String?, relatedBatchIds: Set<String> = emptySet()): Int {
        // Works from the same order-or-batch match as deleteRecordsByOrderId, but it adds the
        // quantities back to product stock, not to batches.
        val records = getRecordsLinkedToOrder(orderId, relatedBatchIds)
        if (records.isEmpty()) {
            Log.d("StockOutRepository", "★ 订单 $orderId 没有出库记录需要回退")
            return 0
        }
        Log.i("StockOutRepository", "★ 开始回退订单出库，记录数=${records.size}")
        
        // 汇总所有商品的出库数量
        val productQuantities = mutableMapOf<String, Int>()
        val productNames = mutableMapOf<String, String>()
        val productUnits = mutableMapOf<String, String>()
        
        // Each record contributes its item lines if it has any, and otherwise its own productId
        // and quantity; batch allocations are not read. When a product appears more than once, the
        // last name and unit seen are kept. For example, record one with items A×2 and B×1 plus a
        // single-product record of A×3 gives A=5 and B=1.
        for (record in records) {
            // 从 items 中汇总（多品种订单）
            if (record.items.isNotEmpty()) {
                for (item in record.items) {
                    productQuantities[item.productId] = (productQuantities[item.productId] ?: 0) + item.quantity
                    productNames[item.productId] = item.productName
                    productUnits[item.productId] = item.unit
                }
            } else {
                // 单品订单，使用 record 本身
                productQuantities[record.productId] = (productQuantities[record.productId] ?: 0) + record.quantity
                productNames[record.productId] = record.productName
                productUnits[record.productId] = record.unit
            }
        }
        
        var rollbackProductCount = 0
        
        // 对每个商品添加库存回退记录
        for ((productId, quantity) in productQuantities) {
            // A product that no longer exists is skipped. It gets no stock change, no stock record
            // and no count, but its outbound records are still deleted below.
            val product = ProductRepository.getProductById(productId) ?: continue
            
            // 直接更新产品库存
            val newStock = product.stock + quantity
            ProductRepository.updateProduct(product.copy(
                stock = newStock,
                updatedAt = System.currentTimeMillis()
            ))
            
            // 添加库存回退记录
            StockRepository.addRecordOnly(StockRecord(
                id = UUID.randomUUID().toString(),
                productId = productId,
                productName = productNames[productId] ?: product.name,
                operationType = StockOperationType.INCREMENT, // 回退是增加库存
                quantity = quantity, // 回退的数量
                beforeQuantity = product.stock, // 回退前的库存
                afterQuantity = newStock, // 回退后的库存
                unit = productUnits[productId] ?: product.unit,
                operatedBy = MerchantApplication.getCurrentUserDisplayName(),
                reason = "订单删除回退(订单号:${orderNumber ?: orderId})",
                relatedOrderId = orderId,
                relatedOrderNumber = orderNumber
            ))
            
            // The return value counts products restored, not outbound records removed.
            rollbackProductCount++
            Log.i("StockOutRepository", "★ 回退库存: ${productNames[productId]} +$quantity, 库存: ${product.stock} → $newStock")
        }
        
        // 删除出库记录
        val idsToDelete = records.map { it.id }.toSet()
        _records.removeAll { it.id in idsToDelete }
        saveToPrefs()
        notifyDataChanged()
        
        Log.i("StockOutRepository", "★ 订单出库回退完成: 回退${rollbackProductCount}种商品，删除${records.size}条出库记录")
        return rollbackProductCount
    }

    /**
     * Counts matches before removing them; stock is not restored, and nothing is saved when there
     * are none.
     */
    fun deleteRecordsByBatchId(batchId: String): Int {
        val count = _records.count { it.relatedBatchId == batchId }
        if (count > 0) {
            _records.removeAll { it.relatedBatchId == batchId }
            saveToPrefs()
            notifyDataChanged()
        }
        return count
    }

    /**
     * 配送出库操作（支持多品种合并出库）
     * @param items 出库商品列表
     * @param outboundType 出库类型
     * @param operatedBy 操作人
     * @param relatedOrderId 关联订单ID
     * @param relatedOrderNumber 关联订单编号
     * @param relatedBatchId 关联批次ID
     * @param relatedBatchNumber 关联批次编号
     * @param reason 出库原因
     * @param note 备注
     */
    fun batchOutbound(
        items: List<OutboundItem>,
        outboundType: OutboundType,
        operatedBy: String,
        relatedOrderId: String? = null,
        relatedOrderNumber: String? = null,
        relatedBatchId: String? = null,
        relatedBatchNumber: String? = null,
        reason: String? = null,
        note: String? = null
    ): StockOutRecord? {
        // An empty list returns null before any stock is read.
        if (items.isEmpty()) return null
        
        Log.i("StockOutRepository", "★ 开始配送出库，商品数=${items.size}")
        
        // 获取当前门店ID
        val currentShopId = com.caldaria.merchant.MerchantApplication.getCurrentShopId()
        
        // 计算总数量
        val totalQuantity = items.sumOf { it.quantity }
        
        // 用于生成出库记录的商品名称（第一个商品）
        val firstItem = items.first()
        
        // 预检查库存，避免部分扣减
        val currentStocks = mutableListOf<Triple<OutboundItem, Int, Int>>() // item, beforeStock, afterStock
        // For each line, the quantities of every line with the same productId are added up, so
        // repeated lines for one product are checked together. Stock 6 against lines A×3 and A×4
        // needs 7 and fails. A missing product counts as stock 0. Nothing has been deducted when
        // this returns null.
        for (item in items) {
            val product = ProductRepository.getProductById(item.productId)
            val beforeStock = product?.stock ?: 0
            val needed = items.filter { it.productId == item.productId }.sumOf { it.quantity }
            if (beforeStock < needed) {
                Log.w("StockOutRepository", "★ 出库失败，库存不足: ${item.productName}(${item.productId}), 需要=$needed, 当前=$beforeStock")
                return null
            }
        }
        
        // 直接扣减产品库存（不使用FIFO批次）
        var totalCost = 0.0
        // The product is read again for each line, so a second line for the same product starts
        // from the stock the first line left. Cost uses costPrice, and a null costPrice counts as
        // 0.0.
        for (item in items) {
            val product = ProductRepository.getProductById(item.productId) ?: continue
            val beforeStock = product.stock
            val afterStock = beforeStock - item.quantity
            
            val timestamp = System.currentTimeMillis()
            
            // 更新产品库存（同时更新updatedAt时间戳）
            ProductRepository.updateProduct(product.copy(
                stock = afterStock,
                updatedAt = timestamp
            ))
            
            // 计算成本
            totalCost += (product.costPrice ?: 0.0) * item.quantity
            
            // 记录操作前后的库存用于后续创建库存记录
            currentStocks.add(Triple(item, beforeStock, afterStock))
            
            Log.i("StockOutRepository", "★ 出库扣减: ${item.productName} -${item.quantity}, 库存: $beforeStock → $afterStock, 时间戳: $timestamp")
        }
        
        // This is the average cost across all units of all lines, so 50.0 over 10 units gives 5.0.
        val unitCost = if (totalQuantity > 0) totalCost / totalQuantity else 0.0
        
        // 生成出库记录
        val record = StockOutRecord(
            id = UUID.randomUUID().toString(),
            outboundNumber = generateOutboundNumber(),
            productId = firstItem.productId, // 使用第一个商品ID
            productName = if (items.size == 1) firstItem.productName else "${firstItem.productName} 等${items.size}种商品",
            productCode = firstItem.productCode,
            quantity = totalQuantity,
            unitCost = unitCost,
            totalCost = totalCost,
            unit = firstItem.unit,
            outboundType = outboundType,
            relatedOrderId = relatedOrderId,
            relatedBatchId = relatedBatchId,
            relatedOrderNumber = relatedOrderNumber,
            relatedBatchNumber = relatedBatchNumber,
            items = items, // 保存所有出库商品明细
            batchAllocations = emptyList(), // 直接出库模式不使用批次分配
            operatedBy = operatedBy,
            reason = reason,
            note = note,
            shopId = currentShopId,
            createdAt = System.currentTimeMillis()
        )
        
        // The record is stored before the per-product stock history is written; the history loop
        // uses the before and after values saved during deduction.
        _records.add(record)
        saveToPrefs()
        notifyDataChanged()
        
        // 同步到API
        syncRecordToApi(record)
        
        // 为每个扣减库存的商品记录库存变更历史
        for ((item, beforeStock, afterStock) in currentStocks) {
            // 跳过库存未变化的商品
            if (beforeStock == afterStock) continue
            
            // Lines with quantity 0 never reach here, because their before and after stock are
            // equal. The history quantity is stored as a negative number along with DECREMENT.
            Log.d("StockOutRepository", "★ 配送出库扣减库存: ${item.productName} -${item.quantity}, 库存: $beforeStock → $afterStock")
            
            // 记录库存变更
            StockRepository.addRecordOnly(StockRecord(
                id = UUID.randomUUID().toString(),
                productId = item.productId,
                productName = item.productName,
                productCode = item.productCode,
                operationType = StockOperationType.DECREMENT,
                quantity = -item.quantity,
                beforeQuantity = beforeStock,
                afterQuantity = afterStock,
                unit = item.unit,
                unitPrice = item.unitPrice,
                totalAmount = item.unitPrice?.times(item.quantity),
                operatedBy = operatedBy,
                reason = reason,
                shopId = currentShopId,
                relatedOrderId = relatedOrderId,
                relatedOrderNumber = relatedOrderNumber,
                relatedBatchId = relatedBatchId,
                relatedBatchNumber = relatedBatchNumber
            ))
        }
        
        // The record's product id, code and unit come from the first line. When there is more than
        // one line, the name counts lines, not distinct products.
        return record
    }

    /**
     * 检查批次入库是否已创建出库记录
     */
    fun hasOutboundRecordForBatch(batchId: String): Boolean {
        // Any record with this relatedBatchId counts, whatever its shop.
        return _records.any { it.relatedBatchId == batchId }
    }

    /**
     * 补录历史配送出库记录（已禁用）
     * 警告：该方法会导致历史库存被重复扣减，已禁用
     */
    fun backfillHistoricalDeliveries(): Int {
        Log.w("StockOutRepository", "★★★ 已禁用历史配送出库补录，避免启动时重复扣减库存")
        // Only logs a warning; it always returns 0 and reads or changes nothing.
        return 0  // 禁用该方法，避免重复扣减库存
    }

    /**
     * The number is CK, then the device's local date as yyyyMMdd, then a sequence of at least four
     * digits, so the first number of a day ends in 0001. Only suffixes that parse as integers
     * count toward the maximum. With no current shop, numbers from all shops are counted.
     */
    fun generateOutboundNumber(): String {
        val today = LocalDate.now()
        val dateStr = today.format(DateTimeFormatter.ofPattern("yyyyMMdd"))
        // 只统计当前门店当日的出库单数量
        val currentShopId = com.caldaria.merchant.MerchantApplication.getCurrentShopId()
        // The sequence is one more than the highest number used today for this shop, taken from
        // the records currently held rather than from a stored counter. With 0002 as the highest
        // today, the number ends in 0003. Past 9999 the suffix grows to five digits.
        val prefix = "CK$dateStr"
        val todayCount = (_records.filter {
            it.outboundNumber.startsWith(prefix) && (currentShopId == null || it.shopId == currentShopId)
        }.mapNotNull { it.outboundNumber.removePrefix(prefix).toIntOrNull() }.maxOrNull() ?: 0) + 1
        return "$prefix${String.format("%04d", todayCount)}"
    }

    /**
     * Writes the whole list each time. Null optional fields are left out as keys, which
     * loadFromPrefs reads back as null through has(). Items are written only when present, while
     * batchAllocations is always written, even when empty. With no application instance nothing is
     * written, and any exception is printed and ignored.
     */
    private fun saveToPrefs() {
        try {
            val prefs = MerchantApplication.instance?.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE) ?: return
            val recordsArray = JSONArray()
            
            _records.forEach { record ->
                val recordJson = JSONObject().apply {
                    put("id", record.id)
                    put("outboundNumber", record.outboundNumber)
                    put("productId", record.productId)
                    put("productName", record.productName)
                    record.productCode?.let { put("productCode", it) }
                    put("quantity", record.quantity)
                    put("unitCost", record.unitCost)
                    put("totalCost", record.totalCost)
                    put("unit", record.unit)
                    put("outboundType", record.outboundType.name)
                    record.relatedOrderId?.let { put("relatedOrderId", it) }
                    record.relatedOrderItemId?.let { put("relatedOrderItemId", it) }
                    record.relatedBatchId?.let { put("relatedBatchId", it) }
                    record.relatedOrderNumber?.let { put("relatedOrderNumber", it) }
                    record.relatedBatchNumber?.let { put("relatedBatchNumber", it) }
                    if (record.items.isNotEmpty()) {
                        val itemsArray = JSONArray()
                        record.items.forEach { item ->
                            val itemObj = JSONObject().apply {
                                put("productId", item.productId)
                                put("productName", item.productName)
                                item.productCode?.let { put("productCode", it) }
                                put("quantity", item.quantity)
                                put("unit", item.unit)
                                item.unitPrice?.let { put("unitPrice", it) }
                            }
                            itemsArray.put(itemObj)
                        }
                        put("items", itemsArray)
                    }
                    
                    val allocationsArray = JSONArray()
                    record.batchAllocations.forEach { allocation ->
                        val allocationJson = JSONObject().apply {
                            put("batchId", allocation.batchId)
                            put("batchNumber", allocation.batchNumber)
                            put("quantity", allocation.quantity)
                            put("unitCost", allocation.unitCost)
                            allocation.productId?.let { put("productId", it) }
                        }
                        allocationsArray.put(allocationJson)
                    }
                    put("batchAllocations", allocationsArray)
                    
                    put("operatedBy", record.operatedBy)
                    record.reason?.let { put("reason", it) }
                    record.note?.let { put("note", it) }
                    record.shopId?.let { put("shopId", it) }
                    put("createdAt", record.createdAt)
                }
                recordsArray.put(recordJson)
            }
            
            // apply() commits to memory at once and writes to disk in the background, so the
            // method does not wait for the disk write.
            prefs.edit().putString(KEY_RECORDS, recordsArray.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns early, leaving the list as it is, when there is no application instance or no stored
     * string; an unparsable top-level string lands in the outer catch, also before the list is
     * cleared.
     */
    private fun loadFromPrefs() {
        try {
            val prefs = MerchantApplication.instance?.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE) ?: return
            val recordsJson = prefs.getString(KEY_RECORDS, null) ?: return
            
            val recordsArray = JSONArray(recordsJson)
            // The list is cleared only after the stored JSON parses. A malformed record is
            // skipped and the records around it still load.
            _records.clear()
            
            for (i in 0 until recordsArray.length()) {
                try {
                val recordJson = recordsArray.getJSONObject(i)
                val batchAllocations = mutableListOf<BatchAllocation>()

                // Allocations are optional in stored JSON; a missing productId becomes null and is
                // later resolved to the record's productId.
                if (recordJson.has("batchAllocations")) {
                    val allocationsArray = recordJson.getJSONArray("batchAllocations")
                    for (j in 0 until allocationsArray.length()) {
                        val allocationJson = allocationsArray.getJSONObject(j)
                        batchAllocations.add(BatchAllocation(
                            batchId = allocationJson.getString("batchId"),
                            batchNumber = allocationJson.getString("batchNumber"),
                            quantity = allocationJson.getInt("quantity"),
                            unitCost = allocationJson.getDouble("unitCost"),
                            productId = if (allocationJson.has("productId")) allocationJson.getString("productId") else null
                        ))
                    }
                }

                val items = mutableListOf<OutboundItem>()
                if (recordJson.has("items")) {
                    val itemsArray = recordJson.getJSONArray("items")
                    for (j in 0 until itemsArray.length()) {
                        val itemObj = itemsArray.getJSONObject(j)
                        items.add(OutboundItem(
                            productId = itemObj.getString("productId"),
                            productName = itemObj.getString("productName"),
                            productCode = if (itemObj.has("productCode")) itemObj.getString("productCode") else null,
                            quantity = itemObj.getInt("quantity"),
                            unit = if (itemObj.has("unit")) itemObj.getString("unit") else "袋",
                            unitPrice = if (itemObj.has("unitPrice")) itemObj.getDouble("unitPrice") else null
                        ))
                    }
                }
                
                // OutboundType.valueOf throws on a stored name that no longer exists, which skips
                // that record.
                _records.add(StockOutRecord(
                    id = recordJson.getString("id"),
                    outboundNumber = recordJson.getString("outboundNumber"),
                    productId = recordJson.getString("productId"),
                    productName = recordJson.getString("productName"),
                    productCode = if (recordJson.has("productCode")) recordJson.getString("productCode") else null,
                    quantity = recordJson.getInt("quantity"),
                    unitCost = recordJson.getDouble("unitCost"),
                    totalCost = recordJson.getDouble("totalCost"),
                    unit = recordJson.getString("unit"),
                    outboundType = OutboundType.valueOf(recordJson.getString("outboundType")),
                    relatedOrderId = if (recordJson.has("relatedOrderId")) recordJson.getString("relatedOrderId") else null,
                    relatedOrderItemId = if (recordJson.has("relatedOrderItemId")) recordJson.getString("relatedOrderItemId") else null,
                    relatedBatchId = if (recordJson.has("relatedBatchId")) recordJson.getString("relatedBatchId") else null,
                    relatedOrderNumber = if (recordJson.has("relatedOrderNumber")) recordJson.getString("relatedOrderNumber") else null,
                    relatedBatchNumber = if (recordJson.has("relatedBatchNumber")) recordJson.getString("relatedBatchNumber") else null,
                    items = items,
                    batchAllocations = batchAllocations,
                    operatedBy = recordJson.getString("operatedBy"),
                    reason = if (recordJson.has("reason")) recordJson.getString("reason") else null,
                    note = if (recordJson.has("note")) recordJson.getString("note") else null,
                    shopId = if (recordJson.has("shopId")) recordJson.getString("shopId") else null,
                    createdAt = recordJson.getLong("createdAt")
                ))
                } catch (e: Exception) {
                    // A failed record is logged with its index, and the loop goes on to the next
                    // one.
                    Log.w("StockOutRepository", "★ 出库记录解析失败，已跳过: index=$i", e)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removes records for every shop, not just the current one; stock in other repositories is not
     * touched.
     */
    fun clearAll() {
        _records.clear()
        saveToPrefs()
        notifyDataChanged()
    }

    /**
     * The default shop is read when the method is called. A null or blank shop id clears every
     * record. The return value is the drop in list size, and saving and notifying happen only when
     * something was removed.
     */
    fun clearRecordsForShop(shopId: String? = MerchantApplication.getCurrentShopId()): Int {
        val initialSize = _records.size
        if (!shopId.isNullOrBlank()) {
            _records.removeAll { it.shopId == shopId }
        } else {
            _records.clear()
        }
        val removed = initialSize - _records.size
        if (removed > 0) {
            saveToPrefs()
            notifyDataChanged()
        }
        return removed
    }

    /**
     * 同步出库记录到后端
     */
    private fun syncRecordToApi(record: StockOutRecord) {
        // Each call starts a new scope that is not tied to any lifecycle. The local record is
        // already saved, so a failed or throwing sync is only logged and is not retried here.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = ApiSyncService.syncStockOutRecord(record)
                if (result.success) {
                    Log.d("StockOutRepository", "★ 出库记录同步成功: ${record.outboundNumber}")
                } else {
                    Log.e("StockOutRepository", "★ 出库记录同步失败: ${result.message}")
                }
            } catch (e: Exception) {
                Log.e("StockOutRepository", "★ 出库记录同步异常", e)
            }
        }
    }
}
