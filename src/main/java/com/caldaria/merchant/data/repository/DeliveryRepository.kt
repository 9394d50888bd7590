/*
 * Keeps an in-memory index of delivery batches, their proofs and three per-order-item quantity
 * maps (effective total, delivered, allocated), plus a persisted set of deleted batch ids that is
 * filtered out when batches are read back from orders. loadData fills the index from orders in
 * LocalPersistence or from the delivery_data SharedPreferences file, so initialize must run before
 * any read. Batch edits are written into the owning order in OrderRepository, and order edits come
 * back through syncRuntimeStateForOrder or syncBatchesFromOrders. Status changes use
 * ApiSyncService when ApiConfig is configured and local stock moves in SimpleStockManager
 * otherwise. Most mutators finish with saveData.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import java.util.concurrent.ConcurrentHashMap
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.OrderDeliveryProgress
import com.caldaria.merchant.data.model.OrderStatus
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import android.app.Activity
import android.content.Context
import kotlinx.coroutines.withContext
import com.caldaria.merchant.data.model.buildBatchOutboundRollbackDeltas
import android.content.SharedPreferences
import com.caldaria.merchant.CaldaRiaApp
import org.json.JSONArray
import com.caldaria.merchant.data.model.DeliveryItem
import com.caldaria.merchant.utils.SharedPrefsHelper
import java.util.UUID
import com.caldaria.merchant.data.local.LocalPersistence
import org.json.JSONObject


object DeliveryRepository {

    private const val TAG = "DeliveryRepository"
    
    /**
     * Preference keys inside the delivery_data file. loadDeletedBatchIds reads the two deleted-id
     * keys through these constants, while saveData and the rest of loadData spell the same strings
     * as literals. A rename therefore has to change both the constant and the matching literal, or
     * saved data is no longer found.
     */
    private const val KEY_DELIVERY_BATCHES = "delivery_batches_data"
    private const val KEY_DELIVERY_PROOFS = "delivery_proofs_data"
    private const val KEY_DELIVERED_QUANTITIES = "delivered_quantities_data"
    private const val KEY_TOTAL_ORDER_QUANTITIES = "total_order_quantities_data"
    private const val KEY_ALLOCATED_QUANTITIES = "allocated_quantities_data"
    private const val KEY_DELETED_BATCH_IDS = "deleted_delivery_batch_ids"
    private const val KEY_DELETED_BATCH_ORDER_IDS = "deleted_delivery_batch_order_ids"

    /**
     * Holds the user-facing text of the latest refusal or server reply from addDeliveryBatch,
     * updateDeliveryStatus and updateDeliveryStatusAuthoritatively. It is volatile because the
     * suspend path can write it off the main thread while the UI reads it. None of these methods
     * resets it at the start of a call, so after a success that sets no message it can still show
     * an earlier call's text.
     */
    @Volatile
    @get:JvmName("lastStatusUpdateMessage")
    var lastStatusUpdateMessage: String = ""
        private set

    fun getLastStatusUpdateMessage(): String = lastStatusUpdateMessage

    /**
     * Runtime index keyed by batch id. markBatchDeleted and the purge helpers remove deleted ids
     * from it. getDeliveryBatchById and getAllDeliveryBatches read it without checking
     * deletedBatchIds, while getDeliveryBatchesByOrderId and recalculateAllocatedQuantities do
     * filter by that set.
     */
    private val deliveryBatches = ConcurrentHashMap<String, DeliveryBatch>()
    /**
     * Flat list of proofs across batches that mirrors each batch's deliveryProofs. Writers here
     * either dedupe by proof id before adding or clear by batchId before re-adding, so a proof id
     * normally appears once. saveData writes this list next to the proofs embedded in each batch,
     * and loadData lets this list take precedence per batch.
     */
    private val deliveryProofs = mutableListOf<DeliveryProof>()
    /**
     * Delivered quantity per order item id, which is the id of the OrderItem inside a batch, not a
     * product id. It is built from DELIVERED batches. updateDeliveredQuantitiesForBatch adds to
     * it, and rollbackDeliveredQuantities subtracts with a floor of zero.
     */
    private val deliveredQuantities = ConcurrentHashMap<String, Int>()
    /**
     * Effective ordered quantity per order item id: base quantity plus restocks minus returns,
     * floored at zero, as produced by buildEffectiveTotalQuantityMap. Restock lines that are not
     * original order items get their own entries. Remaining and allocatable quantities are
     * measured against this map, and a missing key counts as zero there.
     */
    private val totalOrderQuantities = ConcurrentHashMap<String, Int>()
    /**
     * Quantity per order item id claimed by non-cancelled, non-deleted batches in the index,
     * delivered ones included. recalculateAllocatedQuantities replaces the whole map, so any
     * direct write to it between recalculations is overwritten.
     */
    private val allocatedQuantities = ConcurrentHashMap<String, Int>()
    // 已删除过的发货批次 ID（持久化）
    private val deletedBatchIds = ConcurrentHashMap.newKeySet<String>()
    /**
     * Maps a deleted batch id to its order id so deletedBatchIdsForOrder can answer per order. An
     * entry exists only when markBatchDeleted received an order id or the saved JSON object held
     * one. Ids known only from the saved array have no entry here.
     */
    private val deletedBatchOrderIds = ConcurrentHashMap<String, String>()

    /**
     * Loads persisted state into the empty object. Nothing here loads lazily, so reads made before
     * this call see empty maps.
     */
    fun initialize() {
        loadData()
    }

    // ==================== 数据访问方法 ====================

    fun getAllDeliveryBatches(): List<DeliveryBatch> = deliveryBatches.values.toList()

    /**
     * Reads the index directly. A batch marked deleted is normally absent because markBatchDeleted
     * removes it, but no deleted-id check is made here.
     */
    fun getDeliveryBatchById(id: String): DeliveryBatch? = deliveryBatches[id]

    /**
     * Scans the whole index and skips ids in deletedBatchIds. Its cost therefore grows with the
     * total number of indexed batches, not with the size of this order.
     */
    fun getDeliveryBatchesByOrderId(orderId: String): List<DeliveryBatch> =
        deliveryBatches.values.filter { it.orderId == orderId && !deletedBatchIds.contains(it.id) }

    fun isDeletedBatch(batchId: String): Boolean = deletedBatchIds.contains(batchId)

    /**
     * Returns a copy so callers can iterate it while deletions are being added.
     */
    fun deletedBatchIdSnapshot(): Set<String> = deletedBatchIds.toSet()

    /**
     * Derived from deletedBatchOrderIds, so a deletion recorded without an order id does not show
     * up for any order.
     */
    fun deletedBatchIdsForOrder(orderId: String): Set<String> =
        deletedBatchOrderIds.filterValues { it == orderId }.keys.toSet()

    /**
     * Applied before batches from an order are written into the index or counted. This keeps a
     * deletion in force across reloads that bring the batch back from stored orders.
     */
    fun withoutDeletedBatches(batches: List<DeliveryBatch>): List<DeliveryBatch> {
        return batches.filter { it.id !in deletedBatchIds }
    }

    /**
     * Merges the order's own batch list with the indexed batches for the same order. associateBy
     * keeps the last value per id, and the indexed batches come second, so the index copy wins
     * over the order copy of the same batch. The result is sorted by deliveryTime, and Kotlin
     * orders null before any Instant, so batches without a time come first. Example: the order
     * holds B1 and B2, and the index holds a newer B2 and B3. The result is B1, the indexed B2 and
     * B3, sorted by time.
     */
    fun activeBatchesForOrder(order: Order): List<DeliveryBatch> {
        return (withoutDeletedBatches(order.deliveryBatches) +
            getDeliveryBatchesByOrderId(order.id))
            .associateBy { it.id }
            .values
            .sortedBy { it.deliveryTime }
    }

    /**
     * Returns the same instance when nothing was removed, so no copy is made for orders without
     * deleted batches. Comparing sizes is enough because withoutDeletedBatches only removes
     * entries.
     */
    fun stripDeletedBatches(order: Order): Order {
        val activeBatches = withoutDeletedBatches(order.deliveryBatches)
        return if (activeBatches.size == order.deliveryBatches.size) order else order.copy(deliveryBatches = activeBatches)
    }

    /**
     * Marks deletions reported for one order and drops them from the runtime index. Nothing is
     * saved here; the ids reach storage with the next saveData call.
     */
    fun ingestDeletedBatchIds(orderId: String, ids: Collection<String>) {
        ids.forEach { markBatchDeleted(it, orderId) }
    }

    /**
     * 按订单 ID 删除该订单关联的所有配送批次，并保存数据。
     */
    fun removeDeliveryBatchesByOrderId(orderId: String, cleanupCloud: Boolean = true): Int {
        // The filter does not consult deletedBatchIds, so batches already marked deleted but still
        // indexed are counted and removed too.
        val batches = deliveryBatches.values.filter { it.orderId == orderId }
        if (batches.isEmpty()) return 0

        batches.forEach { batch ->
            deliveryBatches.remove(batch.id)
            deliveryProofs.removeIf { it.batchId == batch.id }
            // 对于已经发货的批次，回退出库的数量
            if (batch.deliveryStatus == DeliveryStatus.DELIVERED) {
                // Only the delivered-quantity map is reduced here; no stock record is touched.
                // rollbackDeliveredQuantities saves on its own, so removing an order with several
                // delivered batches writes storage once per delivered batch and once more at the
                // end.
                rollbackDeliveredQuantities(batch)
            }
            // 清理云端任务
            if (cleanupCloud) {
                // cleanupCloudTask hands the work to a background executor and returns at once.
                // The count is therefore returned before any cloud cleanup has finished, and
                // cleanup failures are only logged.
                cleanupCloudTask(batch.id)
            }
        }
        
        // 批量删除后重新计算已分配数量
        recalculateAllocatedQuantities()
        
        saveData()
        Log.i(TAG, "按订单删除配送批次完成: orderId=$orderId, count=${batches.size}")
        // The count includes batches of every status, not only delivered ones.
        return batches.size
    }

    /**
     * Recovers a product id from ids of the form extra_..._<productId> by taking the text after
     * the last underscore. Example: extra_r1_p42 gives p42. An id of just extra_ leaves an empty
     * suffix and returns null, and ids without the prefix also return null.
     */
    private fun extractProductIdFromExtraOrderItemId(orderItemId: String): String? {
        if (!orderItemId.startsWith("extra_")) return null
        val candidate = orderItemId.substringAfterLast('_')
        return candidate.takeIf { it.isNotBlank() && it != orderItemId }
    }

    /**
     * A blank id returns false without any lookup. Otherwise the result depends only on whether
     * ProductRepository.getProductById finds a product.
     */
    private fun isExistingProductId(productId: String?): Boolean {
        if (productId.isNullOrBlank()) return false
        return ProductRepository.getProductById(productId) != null
    }

    /**
     * Finds the stock product for a batch line by trying, in order: the batch line's productId,
     * then the matching order line's productId, then a product id embedded in an extra_ line id,
     * then a catalogue match on name and unit, then a match on name alone. Each candidate must
     * exist in ProductRepository. Temporary non-stock lines return null at once, and callers treat
     * null as an unresolved line. When names repeat, the first product in getAllProducts order
     * wins.
     */
    private fun resolveBatchItemProductId(order: Order?, item: OrderItem): String? {
        // The receipt-temp: prefix marks a line as temporary even when the flag is not set.
        // createOutboundForBatch and rollbackInventoryForRemovedBatch apply the same test, so
        // resolution and deduction agree on which lines are skipped.
        if (item.isTemporaryNonStock || item.productId.startsWith("receipt-temp:")) {
            return null
        }
        val orderItem = order?.items?.find { it.id == item.id }
        // The order's copy of the line can carry the temporary flag even when the batch copy does
        // not.
        if (orderItem?.isTemporaryNonStock == true) return null

        item.productId.takeIf(::isExistingProductId)?.let { return it }
        orderItem?.productId?.takeIf(::isExistingProductId)?.let { return it }

        extractProductIdFromExtraOrderItemId(item.id)?.takeIf(::isExistingProductId)?.let { return it }

        // For lines added by a restock, the restock record supplies the name and unit used for the
        // catalogue match. When there is no such record, the batch line's own name and unit are
        // used.
        val restockItem = order?.restockRecords
            ?.asSequence()
            ?.flatMap { it.items.asSequence() }
            ?.firstOrNull { it.orderItemId == item.id }
        val productName = restockItem?.productName ?: item.productName
        val productUnit = restockItem?.unit ?: item.unit

        ProductRepository.getAllProducts()
            .firstOrNull { it.name == productName && it.unit == productUnit }
            ?.id
            ?.let { return it }

        // The name-only match is the last resort and also requires a non-blank id. A line whose
        // name matches nothing resolves to null.
        ProductRepository.getAllProducts()
            .firstOrNull { it.name == productName }
            ?.id
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        return null
    }

    /**
     * Gathers every order item id the order refers to, from its items, restock records, return
     * records and batches, including batches marked deleted. A null order yields an empty set,
     * which lets syncRuntimeStateForOrder pass in a missing previous order.
     */
    private fun collectOrderItemIds(order: Order?): Set<String> {
        if (order == null) return emptySet()
        return buildSet {
            order.items.forEach { add(it.id) }
            order.restockRecords.forEach { record -> record.items.forEach { add(it.orderItemId) } }
            order.returnRecords.forEach { record -> record.items.forEach { add(it.orderItemId) } }
            order.deliveryBatches.forEach { batch -> batch.items.forEach { add(it.id) } }
        }
    }

    /**
     * Computes the effective ordered quantity per order item id. Each restock or return line is
     * truncated with toInt before summing. Original items get base plus restocks minus returns,
     * floored at zero, and restock-only ids get restocks minus returns, floored at zero. Example:
     * base 10, restock 3 and return 5 give 8, while a return of 20 gives 0. Two restocks of 1.5
     * count as 1 each, adding 2 to the base. Return lines for ids that are neither items nor
     * restocks are ignored.
     */
    private fun buildEffectiveTotalQuantityMap(order: Order): Map<String, Int> {
        val restockQuantities = mutableMapOf<String, Int>().apply {
            order.restockRecords
                .flatMap { it.items }
                .forEach { item ->
                    this[item.orderItemId] = (this[item.orderItemId] ?: 0) + item.quantity.toInt()
                }
        }
        val returnQuantities = mutableMapOf<String, Int>().apply {
            order.returnRecords
                .flatMap { it.items }
                .forEach { item ->
                    this[item.orderItemId] = (this[item.orderItemId] ?: 0) + item.quantity.toInt()
                }
        }
        val originalItemIds = order.items.mapTo(mutableSetOf()) { it.id }
        return buildMap {
            order.items.forEach { item ->
                val finalOrdered = item.quantity.toInt() +
                    (restockQuantities[item.id] ?: 0) -
                    (returnQuantities[item.id] ?: 0)
                put(item.id, finalOrdered.coerceAtLeast(0))
            }
            restockQuantities.forEach { (orderItemId, restockQuantity) ->
                if (orderItemId in originalItemIds) return@forEach
                put(orderItemId, (restockQuantity - (returnQuantities[orderItemId] ?: 0)).coerceAtLeast(0))
            }
        }
    }

    /**
     * Sums delivered quantity per order item id from the order's own batch list, not from the
     * index. Deleted and non-DELIVERED batches are skipped, and quantities are truncated per line
     * with toInt.
     */
    private fun buildDeliveredQuantityMap(order: Order): Map<String, Int> =
        mutableMapOf<String, Int>().apply {
            withoutDeletedBatches(order.deliveryBatches)
                .filter { it.deliveryStatus == DeliveryStatus.DELIVERED }
                .forEach { batch ->
                    batch.items.forEach { deliveredItem ->
                        put(deliveredItem.id, (this[deliveredItem.id] ?: 0) + deliveredItem.quantity.toInt())
                    }
                }
        }


    /**
     * 交货仓储类
     * 管理交货批次、交货凭证等数据
     */

    
    
    
    

    fun syncRuntimeStateForOrder(order: Order, previousOrder: Order?) {
        // Rebuilds the runtime state touched by one order, given the order before and after a
        // change. The steps run in order: remove, re-add, clear, rebuild. An exception midway is
        // logged, entries already removed or cleared stay that way, and saveData is skipped.
        try {
            // Batch ids from both versions are cleared first, so a batch dropped from the order
            // also leaves the index. Only the new version's non-deleted batches are put back.
            val affectedBatchIds = ((previousOrder?.deliveryBatches ?: emptyList()) + order.deliveryBatches)
                .map { it.id }
                .toSet()
            affectedBatchIds.forEach { batchId ->
                deliveryBatches.remove(batchId)
                deliveryProofs.removeIf { it.batchId == batchId }
            }

            withoutDeletedBatches(order.deliveryBatches)
                .forEach { batch ->
                    deliveryBatches[batch.id] = batch
                    // A proof is added only when no proof with the same id is already listed, so
                    // re-syncing the same order does not duplicate proofs.
                    batch.deliveryProofs.forEach { proof ->
                        if (deliveryProofs.none { it.id == proof.id }) {
                            deliveryProofs.add(proof)
                        }
                    }
                }

            // Item ids from both versions are cleared from all three quantity maps, so a line
            // removed from the order loses its entries. Totals and delivered counts are then
            // refilled from the new order only.
            val affectedItemIds = (collectOrderItemIds(previousOrder) + collectOrderItemIds(order)).toSet()
            affectedItemIds.forEach { itemId ->
                totalOrderQuantities.remove(itemId)
                deliveredQuantities.remove(itemId)
                allocatedQuantities.remove(itemId)
            }

            buildEffectiveTotalQuantityMap(order).forEach { (itemId, quantity) ->
                totalOrderQuantities[itemId] = quantity
            }
            buildDeliveredQuantityMap(order).forEach { (itemId, quantity) ->
                deliveredQuantities[itemId] = quantity
            }
            // Allocation is recomputed over the whole index rather than per item, which also
            // refills the allocated entries cleared above.
            recalculateAllocatedQuantities()
            saveData()
            Log.i(
                TAG,
                "★★★ 已按订单重建运行态: orderId=${order.id}, 批次=${order.deliveryBatches.size}, 影响商品=${affectedItemIds.size}"
            )
        } catch (e: Exception) {
            Log.e(TAG, "按订单重建运行态失败", e)
        }
    }

    /**
     * Deducts warehouse stock on the local ledger for a batch being delivered. Returns true when
     * the stock side needs nothing more: an outbound record for the batch already exists, every
     * line is temporary, or the deduction succeeded. Returns false when the order is null, a line
     * cannot be resolved, there is nothing to deduct, or SimpleStockManager reports failure. In
     * the first three of those cases no deduction has been attempted.
     */
    private fun createOutboundForBatch(
        batch: DeliveryBatch,
        order: Order?,
        operatedBy: String
    ): Boolean {
        Log.i(TAG, "========== 开始配送出库 ==========")
        Log.i(TAG, "批次ID: ${batch.id}, 批次号: ${batch.batchNumber}, 商品数: ${batch.items.size}")
        if (order == null) {
            Log.w(TAG, "⚠️ 批次 ${batch.id} 对应订单不存在或已删除，跳过配送出库")
            return false
        }
        // The existing-record check makes repeats idempotent. A second delivery attempt, or a call
        // through ensureBatchOutboundCoverage, finds the earlier record and returns true without
        // deducting again.
        if (StockRepository.hasOutboundRecordForBatch(batch.id)) {
            Log.i(TAG, "⚠️ 批次 ${batch.id} 已存在配送出库记录，跳过重复扣减")
            return true
        }
        val decreaseItems = mutableListOf<Pair<String, Int>>()
        val unresolvedItems = mutableListOf<String>()
        var temporaryItemCount = 0
        
        for (item in batch.items) {
            // 跳过临时非库存商品
            val isTemporary = item.isTemporaryNonStock || item.productId.startsWith("receipt-temp:") || 
                              (order?.items?.find { it.id == item.id }?.isTemporaryNonStock == true)
            if (isTemporary) {
                temporaryItemCount++
                Log.i(TAG, "↷ 临时非库存商品不出库: ${item.productName}")
                continue
            }

            val resolvedProductId = resolveBatchItemProductId(order, item)
            if (!resolvedProductId.isNullOrBlank()) {
                // Quantities are truncated with toInt for stock, so a line of 2.7 deducts 2.
                decreaseItems.add(resolvedProductId to item.quantity.toInt())
                Log.i(TAG, "✓ 解析成功: ${item.productName} -> productId=$resolvedProductId, 数量=${item.quantity}")
            } else {
                unresolvedItems.add("${item.productName}(${item.id})")
                Log.e(TAG, "❌ 无法解析 productId: ${item.productName}")
            }
        }
        
        // 如果有无法解析的商品，返回失败
        if (unresolvedItems.isNotEmpty()) {
            // One unresolved line fails the whole batch before batchDecreaseStock is called, so no
            // partial deduction is made for this batch.
            Log.e(TAG, "❌ 批次 ${batch.id} 存在无法解析 productId 的商品: $unresolvedItems")
            return false
        }
        
        if (decreaseItems.isEmpty()) {
            // Separates an all-temporary batch, which succeeds, from an empty batch, which fails.
            // Example: three temporary lines give temporaryItemCount 3, equal to size 3, and
            // return true. Zero lines fail the isNotEmpty test and return false.
            if (temporaryItemCount == batch.items.size && batch.items.isNotEmpty()) {
                Log.i(TAG, "✓ 批次 ${batch.id} 全为临时非库存商品，无需库存出库")
                return true
            }
            Log.w(TAG, "⚠️ 批次 ${batch.id} 没有可出库商品")
            return false
        }
        
        val outboundRemark = "配送出库 - 订单${order?.orderNumber ?: batch.orderId} 批次#${batch.batchNumber}"
        
        // 使用简化库存管理器执行配送出库
        val batchSuccess = SimpleStockManager.batchDecreaseStock(
            items = decreaseItems,
            reason = outboundRemark,
            orderId = batch.orderId,
            orderNumber = order?.orderNumber,
            batchId = batch.id,
            batchNumber = "${batch.batchNumber}"
        )
        
        // A failed decrease returns false without retrying, and the caller decides whether the
        // status change still goes ahead.
        if (batchSuccess) {
            Log.i(TAG, "✅ 批次 ${batch.id} 配送出库成功")
        } else {
            Log.e(TAG, "❌ 批次 ${batch.id} 库存扣减失败")
            return false
        }
        
        Log.i(TAG, "========== 配送出库完成 ==========")
        return true
    }

    /**
     * Re-runs the outbound deduction for an indexed batch; the existing-record check makes
     * repeated calls harmless. Returns false when the batch is not indexed or its order is not
     * found.
     */
    fun ensureBatchOutboundCoverage(batchId: String): Boolean {
        val batch = getDeliveryBatchById(batchId) ?: return false
        val order = OrderRepository.getOrderById(batch.orderId)
        return createOutboundForBatch(batch, order, batch.deliveryPerson.orEmpty())
    }

    suspend fun completeBatchWithAuthoritativeStock(
        batchId: String,
        isCustomerPickup: Boolean = false
    ): DeliveryCompletionResult {
        // Completes delivery on the server. An already delivered batch only has its order
        // re-synced. Otherwise the order is pushed with the indexed batch in place, then the batch
        // status is set to DELIVERED on the server without negative-stock confirmation, and then
        // all data is pulled. A failed order sync returns before the status call, so no stock
        // change is requested. A failed pull still reports success because the server has already
        // finished.
        val batch = getDeliveryBatchById(batchId)
            ?: return DeliveryCompletionResult(false, "配送批次不存在")
        if (batch.deliveryStatus == DeliveryStatus.DELIVERED) {
            return syncCompletedBatchOrder(batch)
        }
        val order = OrderRepository.getOrderById(batch.orderId)
            ?: return DeliveryCompletionResult(false, "订单不存在，无法完成出库")

        // Replaces the order's copy of the batch with the indexed one so the pushed order carries
        // the local edits. A batch missing from the order's list is not appended.
        val updatedOrder = order.copy(
            deliveryBatches = order.deliveryBatches.map { existingBatch ->
                if (existingBatch.id == batch.id) batch else existingBatch
            }
        )
        val orderSync = ApiSyncService.syncSingleOrder(updatedOrder, useOrderDataDirectly = true)
        if (!orderSync.success) {
            return DeliveryCompletionResult(false, "配送批次同步失败，库存未发生变化")
        }

        val statusSync = ApiSyncService.updateDeliveryBatchStatus(
            orderId = order.id,
            batchId = batch.id,
            status = DeliveryStatus.DELIVERED,
            confirmNegativeWarehouseStock = false
        )
        if (!statusSync.success) {
            // The server's message is passed through unchanged, including a negative-stock
            // refusal, since this path does not ask the user for confirmation.
            return DeliveryCompletionResult(false, statusSync.message)
        }

        val pullResult = ApiSyncService.pullAllData()
        if (!pullResult.success) {
            return DeliveryCompletionResult(true, "服务端已完成出库，但本机刷新失败，请下拉刷新")
        }
        return DeliveryCompletionResult(true, "客户自提已完成，库房库存和订单已同步")
    }

    /**
     * Runs when completion is repeated on a DELIVERED batch. No status call is made; only the
     * stored order is pushed again, without useOrderDataDirectly.
     */
    private suspend fun syncCompletedBatchOrder(batch: DeliveryBatch): DeliveryCompletionResult {
        val order = OrderRepository.getOrderById(batch.orderId)
            ?: return DeliveryCompletionResult(false, "自提已出库，但订单数据不存在")
        val orderSync = ApiSyncService.syncSingleOrder(order)
        return if (orderSync.success) {
            DeliveryCompletionResult(true, "客户自提已完成，库存和订单已同步")
        } else {
            DeliveryCompletionResult(false, "自提已出库，订单批次同步失败，请保持网络后重试")
        }
    }



    /**
     * Inserts or replaces a batch in the index, mirrors its proofs, optionally counts its
     * delivered quantity, writes it into the owning order's batch list and saves. With
     * skipDeliveredUpdate false, each call on a DELIVERED batch adds its quantities to
     * deliveredQuantities again; updateDeliveryStatus passes true after counting the batch itself.
     * syncToCloud and adjustOrderInventory are forwarded to OrderRepository.updateOrder.
     */
    fun addDeliveryBatch(
        batch: DeliveryBatch,
        syncToCloud: Boolean = true,
        skipDeliveredUpdate: Boolean = false,
        adjustOrderInventory: Boolean = true
    ) {
        // 拒绝已标记删除的批次
        if (deletedBatchIds.contains(batch.id)) {
            android.util.Log.w("DeliveryRepository", "拒绝恢复已删除批次: ${batch.id}")
            return
        }
        // A batch counts as new only when neither the index nor a found order holds it. With no
        // order, the == true test fails, so batches for unknown orders skip the remaining-quantity
        // check.
        val existingBatch = deliveryBatches[batch.id]
        val order = OrderRepository.getOrderById(batch.orderId)
        // 仓库和订单中都还没有该批次，即新建批次
        val isNewBatch = existingBatch == null &&
            order?.deliveryBatches?.none { it.id == batch.id } == true
        // Only new, non-cancelled batches are checked against what remains deliverable; edits of
        // an existing batch pass through. On refusal the message is set and the method returns
        // before anything is stored or saved.
        if (isNewBatch &&
            batch.deliveryStatus != DeliveryStatus.CANCELLED &&
            order != null &&
            OrderDeliveryProgress.exceedsRemaining(order, batch.items)) {
            android.util.Log.e("DeliveryRepository", "拒绝创建超出剩余可配送数量的批次: order=${order.orderNumber}, batch=${batch.id}")
            lastStatusUpdateMessage = "该订单已完成配送，无法再创建配送批次"
            return
        }
        println("DeliveryRepository.addDeliveryBatch: 批次ID=${batch.id}, 备注='${batch.remarks}', 凭证数=${batch.deliveryProofs.size}, syncToCloud=$syncToCloud")
        // The batch's own proof list replaces every proof previously listed for this batch id, so
        // a batch with an empty list clears its proofs from the flat list.
        deliveryBatches[batch.id] = batch
        deliveryProofs.removeIf { it.batchId == batch.id }
        if (batch.deliveryProofs.isNotEmpty()) {
            deliveryProofs.addAll(batch.deliveryProofs)
            println("DeliveryRepository.addDeliveryBatch: 已同步 ${batch.deliveryProofs.size} 个凭证到全局列表")
        } else {
            println("DeliveryRepository.addDeliveryBatch: 凭证列表已清空")
        }
        if (batch.deliveryStatus == DeliveryStatus.DELIVERED && !skipDeliveredUpdate) {
            updateDeliveredQuantitiesForBatch(batch)
        }
        // Write the batch back into order.deliveryBatches.
        try {
            // Updates the order's entry in place when present and appends it otherwise, keeping
            // one entry per batch id. A missing order leaves only the index updated. Exceptions
            // from the order write are logged, and saving still happens.
            val ord = OrderRepository.getOrderById(batch.orderId)
            if (ord != null) {
                val existing = ord.deliveryBatches.toMutableList()
                val idx = existing.indexOfFirst { it.id == batch.id }
                if (idx != -1) existing[idx] = batch else existing.add(batch)
                OrderRepository.updateOrder(
                    ord.copy(deliveryBatches = existing),
                    syncToCloud = syncToCloud,
                    adjustInventory = adjustOrderInventory
                )
                println("DeliveryRepository.addDeliveryBatch: 已成功同步批次到订单 ${ord.orderNumber}")
            }
        } catch (e: Exception) {
            android.util.Log.e("DeliveryRepository", "同步到订单失败", e)
        }
        saveData()
    }

    /**
     * Changes a batch's status on the local ledger and is refused when ApiConfig is configured.
     * The steps run in order: recompute totals for the order's lines; deduct stock when entering
     * DELIVERED; rebuild delivered counts and possibly mark the order COMPLETED, or roll stock and
     * counts back when leaving DELIVERED; store the batch through addDeliveryBatch; save. A false
     * return before the store step leaves the batch status unchanged.
     */
    fun updateDeliveryStatus(batchId: String, status: DeliveryStatus): Boolean {
        if (ApiConfig.isConfigured()) {
            lastStatusUpdateMessage = "联网店铺必须使用服务端配送状态接口"
            android.util.Log.e(
                "DeliveryRepository",
                "已阻止联网模式使用本地库存账本: batchId=$batchId, status=$status"
            )
            return false
        }
        val batch = getDeliveryBatchById(batchId) ?: return false
        val oldStatus = batch.deliveryStatus

        // 配送状态更新
        println("DeliveryRepository: 更新配送批次状态 ${batch.id} 从 $oldStatus 到 $status")

        // 按补货和退货记录计算每个订单明细的有效总数量
        val order = OrderRepository.getOrderById(batch.orderId)
        if (order != null) {
            // Restock and return quantities are summed as Double and truncated after summing, so
            // two restocks of 1.5 add 3. Only original order lines are refreshed here, and
            // restock-only lines keep their earlier totals.
            val restockByItem = mutableMapOf<String, Double>()
            for (record in order.restockRecords) {
                for (item in record.items) {
                    restockByItem[item.orderItemId] = (restockByItem[item.orderItemId] ?: 0.0) + item.quantity
                }
            }
            val returnByItem = mutableMapOf<String, Double>()
            for (record in order.returnRecords) {
                for (item in record.items) {
                    returnByItem[item.orderItemId] = (returnByItem[item.orderItemId] ?: 0.0) + item.quantity
                }
            }
            for (item in order.items) {
                val baseQty = item.quantity.toInt()
                val additional = restockByItem[item.id]?.toInt() ?: 0
                val returned = returnByItem[item.id]?.toInt() ?: 0
                totalOrderQuantities[item.id] = (baseQty + additional - returned).coerceAtLeast(0)
            }
        }

        // 转为已送达前先执行配送出库，出库失败则不写入 DELIVERED
        if (oldStatus != DeliveryStatus.DELIVERED && status == DeliveryStatus.DELIVERED &&
            !createOutboundForBatch(batch, order, batch.deliveryPerson.orEmpty())
        ) {
            android.util.Log.e("DeliveryRepository", "★★★ 配送出库失败，取消写入 DELIVERED 状态: batch=${batch.id}")
            return false
        }

        // 之前未配送后当前状态为配送：累加数量
        if (oldStatus != DeliveryStatus.DELIVERED && status == DeliveryStatus.DELIVERED) {
            // 先以其他已配送批次的数量为基线
            for (item in batch.items) {
                // The key, named productId, is the order item id. Its baseline is the sum over
                // other DELIVERED batches anywhere in the index, so any earlier count for the id
                // is discarded before this batch is added. Example: another delivered batch
                // shipped 4 of a line and this batch ships 3, so the count becomes 4 and then 7.
                val productId = item.id
                val otherDeliveredQty = deliveryBatches.values
                    .filter { it.id != batch.id && it.deliveryStatus == DeliveryStatus.DELIVERED }
                    .sumOf { b ->
                        b.items.filter { it.id == item.id }.sumOf { it.quantity.toInt() }
                    }
                deliveredQuantities[productId] = otherDeliveredQty
                android.util.Log.d("DeliveryRepository", "★★★ 重置已配送数量: ${item.productName} -> $otherDeliveredQty (其他批次)")
            }
            // updateDeliveredQuantitiesForBatch only logs an overshoot past the total, so it
            // returns false only when an exception was thrown.
            val deliveredQuantityUpdated = updateDeliveredQuantitiesForBatch(batch)
            if (!deliveredQuantityUpdated) {
                android.util.Log.e("DeliveryRepository", "★★★ updateDeliveredQuantitiesForBatch 失败! batch=${batch.id}")
                return false
            }
            try {
                val order = OrderRepository.getOrderById(batch.orderId)
                if (order != null) {
                    // This write stores the batch with a fresh actualDeliveryTime. The
                    // addDeliveryBatch call further down stores it again with its own timestamp,
                    // and that later value is the one kept.
                    val actualBatch = batch.copy(
                        deliveryStatus = status,
                        actualDeliveryTime = Instant.now(),
                        status = status
                    )
                    val newBatches = order.deliveryBatches.map { dbBatch ->
                        if (dbBatch.id == batch.id) actualBatch else dbBatch
                    }.toMutableList()
                    // 检查订单是否完全配送完成
                    var allDelivered = true
                    // Completion is judged from the shared maps. A missing total falls back to the
                    // line quantity, and the delivered count includes every delivered batch that
                    // uses this item id. Example: total 8 with delivered 8 keeps allDelivered
                    // true, while delivered 7 makes it false.
                    for (item in order.items) {
                        val totalQty = totalOrderQuantities[item.id] ?: item.quantity.toInt()
                        if (totalQty > getDeliveredQuantityForOrderItem(item.id)) {
                            allDelivered = false
                        }
                    }
                    // 不属于订单明细的补货行，按其订单明细ID分组检查
                    val baselineOrderItemIds = order.items.map { it.id }.toSet()
                    val extraRestockItems = order.restockRecords
                        .flatMap { it.items }
                        .filter { it.orderItemId !in baselineOrderItemIds }
                        .groupBy { it.orderItemId }
                    // Restock-only lines with no total, or a total of zero, do not block
                    // completion. Completion only promotes the order to COMPLETED; an incomplete
                    // order keeps its current status.
                    for ((restockItemId, _) in extraRestockItems) {
                        val totalQty = totalOrderQuantities[restockItemId] ?: 0
                        if (totalQty > 0 && totalQty > getDeliveredQuantityForOrderItem(restockItemId)) {
                            allDelivered = false
                        }
                    }
                    val newStatus = if (allDelivered) OrderStatus.COMPLETED else order.status
                    val updatedOrder = order.copy(deliveryBatches = newBatches, status = newStatus)
                    // Neither cloud sync nor inventory adjustment happens here, because
                    // createOutboundForBatch already deducted the stock.
                    OrderRepository.updateOrder(updatedOrder, syncToCloud = false, adjustInventory = false)
                    // 重算占用数量
                    recalculateAllocatedQuantities()
                    println("DeliveryRepository: 状态更新成功并已同步到订单，重算占用数量")
                }
            } catch (e: Exception) {
                // A failure in this order update is printed and swallowed. The status change
                // continues and can still return true.
                println("DeliveryRepository: 更新订单状态失败 - ${e.message}")
                e.printStackTrace()
            }
        }

        // 之前配送后当前状态为未配送：回滚累计数量，支持重新配送
        if (oldStatus == DeliveryStatus.DELIVERED && status != DeliveryStatus.DELIVERED) {
            // 回滚该批次的配送出库库存
            val rolledBack = SimpleStockManager.rollbackDeliveryBatchOutbound(
                batch.id,
                batch.batchNumber.toString(),
                batch.orderId,
                order?.orderNumber
            )
            // Stock is rolled back before the counts. If the rollback fails, the method returns
            // with counts and status untouched, so the batch remains DELIVERED.
            if (!rolledBack) {
                android.util.Log.e("DeliveryRepository", "★★★ 配送库存回滚失败，保留 DELIVERED 状态: batch=${batch.id}")
                return false
            }
            // rollbackDeliveredQuantities also saves. A false return from it means it threw after
            // the stock had already been rolled back.
            if (!rollbackDeliveredQuantities(batch)) {
                return false
            }
        }

        // Entering DELIVERED keeps an earlier actualDeliveryTime if one exists, and leaving
        // DELIVERED clears it. Other transitions keep the time as it is. status and deliveryStatus
        // are always set together.
        val updatedBatch = when {
            oldStatus != DeliveryStatus.DELIVERED && status == DeliveryStatus.DELIVERED -> {
                batch.copy(
                    deliveryStatus = status,
                    actualDeliveryTime = batch.actualDeliveryTime ?: Instant.now(),
                    status = status
                )
            }
            oldStatus == DeliveryStatus.DELIVERED && status != DeliveryStatus.DELIVERED -> {
                batch.copy(
                    deliveryStatus = status,
                    actualDeliveryTime = null,
                    status = status
                )
            }
            else -> {
                batch.copy(
                    deliveryStatus = status,
                    status = status
                )
            }
        }

        // adjustOrderInventory is false exactly for a change from DELIVERED to another status,
        // where stock was already rolled back above. skipDeliveredUpdate is true because delivered
        // counts were handled above.
        addDeliveryBatch(
            updatedBatch,
            syncToCloud = false,
            skipDeliveredUpdate = true,
            adjustOrderInventory = oldStatus != DeliveryStatus.DELIVERED || status == DeliveryStatus.DELIVERED
        ) // 覆盖为最新状态

        if (oldStatus == DeliveryStatus.DELIVERED && status != DeliveryStatus.DELIVERED) {
            // After leaving DELIVERED, OrderRepository.reconcileHistoricalOrderInventory runs with
            // its default arguments, unlike removeDeliveryBatch, which passes syncToCloud = false.
            OrderRepository.reconcileHistoricalOrderInventory()
        }

        saveData()

        // 触发云端同步
        try {
            val order = OrderRepository.getOrderById(batch.orderId)
            if (order != null && ApiConfig.isConfigured()) {
                android.util.Log.d("DeliveryRepository", "★★★ 状态更新完成，触发云端同步: orderId=${batch.orderId}")
                // The sync is launched on GlobalScope and not awaited. The return value does not
                // reflect it, and its outcome is not reported to the caller.
                GlobalScope.launch(Dispatchers.IO) {
                    syncFinalOrderToCloud(order)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("DeliveryRepository", "★★★ 触发云端同步失败", e)
        }

        // 配送状态变为"已送达"时，同步更新关联的配送任务状态
        if (oldStatus != DeliveryStatus.DELIVERED && status == DeliveryStatus.DELIVERED) {
            val taskId = updatedBatch.taskId
            if (!taskId.isNullOrBlank()) {
                android.util.Log.d("DeliveryRepository", "★★★ 批次已送达，同步更新配送任务状态: taskId=$taskId")
                // The task status update is also fire-and-forget, and a batch without a taskId
                // skips it.
                GlobalScope.launch(Dispatchers.IO) {
                    updateDeliveryTaskStatusCompleted(taskId)
                }
            }
        }
        return true
    }





    // ==================== 配送批次管理 ====================

    // Authoritative status transition through the server. If the server asks for a negative stock
    // confirmation, the user is asked and the update is retried as confirmed. On success the local
    // state is refreshed via pullAllData and the warehouse is refreshed.
    suspend fun updateDeliveryStatusAuthoritatively(
        context: Context,
        batchId: String,
        status: DeliveryStatus
    ): Boolean {
        // Without server configuration this delegates to the top-level function of the same name
        // in this package. The fully qualified name makes the call go to that function rather than
        // to a member of this object.
        if (!ApiConfig.isConfigured()) {
            return com.caldaria.merchant.data.repository.updateDeliveryStatusAuthoritatively(batchId, status)
        }
        val batch = getDeliveryBatchById(batchId) ?: run {
            lastStatusUpdateMessage = "配送批次不存在，请刷新后重试"
            return false
        }
        // The first call is unconfirmed. A confirmed retry happens only when the server asks for
        // confirmation, the context is an Activity that can show the prompt, and the user agrees.
        // Any other context ends with the server's refusal.
        var confirmed = false
        var result = ApiSyncService.updateDeliveryBatchStatus(batch.orderId, batch.id, status, confirmed)
        if (!result.success && result.requiresNegativeConfirmation && context is Activity) {
            confirmed = confirmNegativeWarehouseStock(context, result.message)
            if (confirmed) {
                result = ApiSyncService.updateDeliveryBatchStatus(batch.orderId, batch.id, status, true)
            }
        }
        // The message comes from the last server reply, so after a confirmed retry it reflects the
        // retry.
        lastStatusUpdateMessage = result.message
        if (!result.success) return false
        val syncResult = ApiSyncService.pullAllData()
        if (!syncResult.success) {
            lastStatusUpdateMessage = "服务端已完成出库，但本机刷新失败，请下拉刷新"
        }
        // The warehouse view is refreshed even when the pull failed. True is returned because the
        // server has already applied the change.
        WarehouseRepository.refresh()
        return true
    }

    // Waits for the user's answer (ConfirmNegativeWarehouseStock.kt) before the retry is decided.
    private suspend fun confirmNegativeWarehouseStock(context: Activity, message: String): Boolean =
        withContext(Dispatchers.Main) { context.confirmNegativeWarehouseStock(message) }

    /**
     * Adds each line's truncated quantity to the delivered count for its order item id. An
     * overshoot past the known total is only logged, and the new value is stored anyway. Example:
     * total 10, delivered 8 and a batch of 3 store 11 with a warning; an id with no total gets no
     * warning. Nothing is saved here.
     */
    private fun updateDeliveredQuantitiesForBatch(batch: DeliveryBatch): Boolean {
        return try {
            batch.items.forEach { orderItem ->
                val itemId = orderItem.id
                val newDeliveredQty = (deliveredQuantities[itemId] ?: 0) + orderItem.quantity.toInt()

                // ★★★ 超卖检查警告 ★★★
                val maxQuantity = totalOrderQuantities[itemId]
                if (maxQuantity != null && newDeliveredQty > maxQuantity) {
                    Log.w(TAG, "★★★ 警告：已配送数量($newDeliveredQty)超出总量($maxQuantity)，商品: ${orderItem.productName}")
                }

                deliveredQuantities[itemId] = newDeliveredQty
                Log.d(TAG, "★★★ 更新已配送数量: ${orderItem.productName} -> $newDeliveredQty")
            }

            true
        } catch (e: Exception) {
            Log.e(TAG, "★★★ updateDeliveredQuantitiesForBatch 异常", e)
            false
        }
    }

    /**
     * Subtracts each line from the delivered count, floored at zero, then saves. Example:
     * delivered 2 and a batch line of 5 leave 0, not -3. Returns false only if an exception is
     * thrown.
     */
    private fun rollbackDeliveredQuantities(batch: DeliveryBatch): Boolean {
        return try {
            batch.items.forEach { orderItem ->
                val itemId = orderItem.id
                val currentDelivered = deliveredQuantities[itemId] ?: 0
                val newDelivered = (currentDelivered - orderItem.quantity.toInt()).coerceAtLeast(0)
                deliveredQuantities[itemId] = newDelivered
                Log.d(TAG, "★★★ 回退已配送数量: ${orderItem.productName} -> $newDelivered")
            }

            saveData()

            true
        } catch (e: Exception) {
            Log.e(TAG, "★★★ rollbackDeliveredQuantities 异常", e)
            false
        }
    }

    // ==================== 配送模式相关方法 ====================

    fun getDeliveredQuantityForOrderItem(itemId: String): Int {
        return deliveredQuantities[itemId] ?: 0
    }

    /**
     * An id with no total counts as a total of 0, so it reports nothing remaining. Example: total
     * 10 with delivered 12 gives 0.
     */
    fun getRemainingQuantityForOrderItem(itemId: String): Int {
        val total = totalOrderQuantities[itemId] ?: 0
        val delivered = deliveredQuantities[itemId] ?: 0
        return (total - delivered).coerceAtLeast(0)
    }





    /**
     * 从订单中移除指定配送批次并执行业务回滚。
     */
    suspend fun removeDeliveryBatch(batchId: String, cleanupCloud: Boolean): DeliveryBatchRemovalResult {
        // Deletes a batch and rolls back its business effects. Stock is rolled back first, and a
        // failure there aborts before anything is marked. Next the batch is marked deleted, its
        // delivered counts are reduced, the order is rewritten without it with a recomputed
        // status, the task is cleaned up if asked, and the order is pushed. When online, data is
        // then pulled, the warehouse refreshed, and deleted batches purged from orders again.
        var doneMessage = "配送批次已删除"
        var batch = deliveryBatches[batchId]
        // The order is found through the indexed batch or, failing that, by scanning every order
        // from getAllOrdersUnfiltered for a batch with this id. Batches known only to an order can
        // therefore still be deleted.
        var order = batch?.orderId?.let { OrderRepository.getOrderById(it) }
            ?: OrderRepository.getAllOrdersUnfiltered().firstOrNull { candidateOrder ->
                candidateOrder.deliveryBatches.any { it.id == batchId }
            }
        if (batch == null && order != null) {
            batch = order.deliveryBatches.find { it.id == batchId }
        }
        // An id unknown to both the index and the orders is recorded as deleted and reported as
        // success, so repeated deletes of the same id succeed.
        if (batch == null) {
            markBatchDeleted(batchId, order?.id)
            purgeDeletedBatchesFromOrders()
            DeliveryRepository.saveData()
            return DeliveryBatchRemovalResult(true, doneMessage)
        }
        val targetOrder = order ?: OrderRepository.getOrderById(batch.orderId)
            ?: return DeliveryBatchRemovalResult(false, "订单不存在，无法删除配送批次")
        val wasOnline = ApiConfig.isConfigured()
        // 先回滚实际库存，失败时不删除批次
        val rollbackFailed = rollbackInventoryForRemovedBatch(batch, targetOrder)
        if (rollbackFailed != null) return rollbackFailed
        // 回滚成功后立即标记批次为已删除
        markBatchDeleted(batchId, targetOrder.id)
        if (batch.deliveryStatus == DeliveryStatus.DELIVERED) {
            rollbackDeliveredQuantities(batch)
        }
        // Other batches already marked deleted are dropped from the order at the same time.
        val remainingBatches = withoutDeletedBatches(targetOrder.deliveryBatches.filterNot { it.id == batchId })
        val updatedOrder = targetOrder.copy(
            deliveryBatches = remainingBatches,
            status = recalculateOrderStatus(targetOrder, remainingBatches)
        )
        OrderRepository.updateOrder(updatedOrder, false, false)
        OrderRepository.reconcileHistoricalOrderInventory(syncToCloud = false)
        DeliveryRepository.recalculateAllocatedQuantities()
        DeliveryRepository.saveData()
        // Task cleanup failures are only logged and do not change the result.
        if (cleanupCloud) {
            val cleanupResult = DeliveryTaskRepository().deleteTaskByBatchId(batchId)
            cleanupResult.exceptionOrNull()?.let {
                Log.w(TAG, "清理配送任务失败: ${it.message}")
            }
        }
        // The push result only changes the message; the local deletion stands either way.
        val syncResult = ApiSyncService.syncSingleOrder(updatedOrder, useOrderDataDirectly = true)
        // 在线时拉取云端数据并刷新仓库
        if (wasOnline) {
            ApiSyncService.pullAllData()
            WarehouseRepository.refresh()
        }
        // The pull can rewrite orders, so the purge and the reconciliation run again to remove the
        // deleted batch from any order that came back with it.
        purgeDeletedBatchesFromOrders()
        OrderRepository.reconcileHistoricalOrderInventory(syncToCloud = false)
        DeliveryRepository.saveData()
        if (!syncResult.success) {
            doneMessage = "批次已在本机删除，云端同步将自动重试"
        }
        return DeliveryBatchRemovalResult(true, doneMessage)
    }

    /**
     * Returns null to let the removal proceed, or a failure result to stop it. Batches that are
     * not DELIVERED need no stock change. Deltas come from stock records linked to the batch when
     * there are any, and otherwise from resolving each stock line. The returns inside map leave
     * this whole function, so one unresolved line, or a line whose truncated quantity is zero or
     * less, aborts the removal. Example: a line of 0.6 truncates to 0 and fails.
     */
    private suspend fun rollbackInventoryForRemovedBatch(batch: DeliveryBatch, order: Order): DeliveryBatchRemovalResult? {
        if (batch.deliveryStatus != DeliveryStatus.DELIVERED) return null
        val deductions = StockRepository.getRecordsLinkedToBatch(batch.id)
        val deltas = if (deductions.isNotEmpty()) {
            buildBatchOutboundRollbackDeltas(deductions).toList()
        } else {
            batch.items.filter { !it.isTemporaryNonStock && !it.productId.startsWith("receipt-temp:") }.map { item ->
                val isTemporary = order.items.find { it.id == item.id }?.isTemporaryNonStock == true
                if (isTemporary) return@map null
                val productId = resolveBatchItemProductId(order, item)
                    ?: return DeliveryBatchRemovalResult(false, "无法匹配商品：${item.productName}")
                val qty = item.quantity.toInt()
                if (qty <= 0) return DeliveryBatchRemovalResult(false, "${item.productName} 的回滚数量无效")
                productId to qty
            }.filterNotNull()
        }
        if (deltas.isEmpty()) return null
        // Offline, SimpleStockManager rolls back by batch and order identifiers. The deltas
        // computed above only decide whether any rollback is needed.
        if (!ApiConfig.isConfigured()) {
            val rollbackOk = SimpleStockManager.rollbackDeliveryBatchOutbound(
                batch.id,
                batch.batchNumber.toString(),
                order.id,
                order.orderNumber
            )
            if (!rollbackOk) {
                Log.e(TAG, "离线配送实际库存回滚失败，取消删除批次: batchId=${batch.id}")
                return DeliveryBatchRemovalResult(false, "实际库存回滚失败，未删除配送批次")
            }
            return null
        }
        // 原子性批量回滚
        val atomicResult = SimpleStockManager.rollbackDeliveryBatchOutboundAtomically(
            deltas,
            order.id,
            order.orderNumber,
            batch.id,
            batch.batchNumber.toString(),
            batch.warehouseId
        )
        // Online, the deltas go in one atomic call together with the batch's warehouse id. A blank
        // failure message is replaced with a generic one.
        if (!atomicResult.success) {
            val failMessage = atomicResult.message.ifBlank { "实际库存回滚失败，未删除配送批次" }
            Log.e(TAG, "配送实际库存回滚失败，取消删除批次: batchId=${batch.id}")
            return DeliveryBatchRemovalResult(false, failMessage)
        }
        return null
    }

    /**
     * Blank ids are ignored. The order id is recorded only when given, so a later call that has an
     * order id fills it in. Nothing is saved here; callers save afterwards.
     */
    private fun markBatchDeleted(batchId: String, orderId: String? = null) {
        if (batchId.isBlank()) return
        deletedBatchIds.add(batchId)
        if (!orderId.isNullOrBlank()) {
            deletedBatchOrderIds[batchId] = orderId
        }
        deliveryBatches.remove(batchId)
        deliveryProofs.removeIf { it.batchId == batchId }
    }

    /**
     * Rewrites only the orders that still list a deleted batch, using updateOrder with three false
     * arguments, then drops deleted ids from the index. No save is made here.
     */
    fun purgeDeletedBatchesFromOrders() {
        OrderRepository.getAllOrdersUnfiltered().forEach { order ->
            val visibleBatches = withoutDeletedBatches(order.deliveryBatches)
            if (visibleBatches.size != order.deliveryBatches.size) {
                OrderRepository.updateOrder(
                    order.copy(deliveryBatches = visibleBatches),
                    false,
                    false,
                    false
                )
            }
        }
        deletedBatchIds.forEach { deletedBatchId ->
            deliveryBatches.remove(deletedBatchId)
            deliveryProofs.removeIf { it.batchId == deletedBatchId }
        }
    }

    
    

    /**
     * Adds ids from the saved JSON array and from the keys of the saved JSON object to the set
     * without clearing it first, so calling it twice is harmless. Without a prefs argument it
     * opens delivery_data through CaldaRiaApp and returns if there is no instance. A parse error
     * is swallowed by runCatching, and ids read before the error are kept.
     */
    private fun loadDeletedBatchIds(prefs: SharedPreferences? = null) {
        val sharedPrefs = prefs
            ?: CaldaRiaApp.getInstance()?.getSharedPreferences("delivery_data", android.content.Context.MODE_PRIVATE)
            ?: return
        val rawIds = sharedPrefs.getString(KEY_DELETED_BATCH_IDS, null)
        if (!rawIds.isNullOrBlank()) {
            runCatching {
                val jsonArray = JSONArray(rawIds)
                for (i in 0 until jsonArray.length()) {
                    val id = jsonArray.optString(i)
                    if (id.isNotBlank()) {
                        deletedBatchIds.add(id)
                    }
                }
            }
        }
        val rawOrderIds = sharedPrefs.getString(KEY_DELETED_BATCH_ORDER_IDS, null)
        if (!rawOrderIds.isNullOrBlank()) {
            runCatching {
                val jsonObject = org.json.JSONObject(rawOrderIds)
                val keys = jsonObject.keys()
                while (keys.hasNext()) {
                    val batchId = keys.next()
                    if (batchId.isNotBlank()) {
                        deletedBatchIds.add(batchId)
                        val orderId = jsonObject.optString(batchId)
                        if (orderId.isNotBlank()) {
                            deletedBatchOrderIds[batchId] = orderId
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes batches and proofs for deleted ids from the index after it has been rebuilt from
     * orders.
     */
    private fun stripDeletedBatchesFromRuntime() {
        deletedBatchIds.forEach { batchId ->
            deliveryBatches.remove(batchId)
            deliveryProofs.removeIf { it.batchId == batchId }
        }
    }

    /**
     * Runs the cloud task cleanup on a new single-thread executor. shutdown lets the submitted
     * task finish and then lets the thread end. runBlocking bridges to the suspending two-argument
     * cleanupCloudTask overload, and exceptions there are only logged.
     */
    private fun cleanupCloudTask(batchId: String) {
        val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val taskRepo = DeliveryTaskRepository()
                kotlinx.coroutines.runBlocking {
                    cleanupCloudTask(taskRepo, batchId)
                }
            } catch (e: Exception) {
                android.util.Log.e("DeliveryRepository", "★★★ 清理云端任务异常", e)
            }
        }
        executor.shutdown()
    }
    
    /**
     * Only indexed batches are updated; an unknown id returns silently. The order is updated
     * through updateOrder with its default arguments, and the batch is saved even if the order
     * write fails.
     */
    fun updateBatchTaskId(batchId: String, taskId: String) {
        val batch = deliveryBatches[batchId] ?: return
        val updatedBatch = batch.copy(taskId = taskId)
        deliveryBatches[batchId] = updatedBatch

        try {
            val order = com.caldaria.merchant.data.model.OrderRepository.getOrderById(batch.orderId)
            if (order != null) {
                val updatedBatches = order.deliveryBatches.map {
                    if (it.id == batchId) updatedBatch else it
                }
                com.caldaria.merchant.data.model.OrderRepository.updateOrder(order.copy(deliveryBatches = updatedBatches))
            }
        } catch (e: Exception) {
            android.util.Log.e("DeliveryRepository", "更新批次任务ID失败", e)
        }

        saveData()
        android.util.Log.i("DeliveryRepository", "批次 $batchId 已关联任务 $taskId")
    }
    
    /**
     * Negative quantities are ignored silently, and nothing is saved here.
     */
    fun setTotalOrderQuantity(itemId: String, quantity: Int) {
        if (quantity >= 0) {
            totalOrderQuantities[itemId] = quantity
        }
    }
    
    fun getAllocatedQuantityForOrderItem(itemId: String): Int {
        return allocatedQuantities[itemId] ?: 0
    }
    
    /**
     * Measures against allocation rather than delivery. Example: total 10 with allocated 7 leaves
     * 3, while allocated 12 gives 0.
     */
    fun getRemainingAllocatableQuantity(itemId: String): Int {
        val total = totalOrderQuantities[itemId] ?: 0
        val allocated = allocatedQuantities[itemId] ?: 0
        return maxOf(0, total - allocated)
    }
    
    /**
     * Rebuilds allocation from the index, skipping deleted and cancelled batches; delivered
     * batches still count. The new totals are built in a separate map and then copied in. Example:
     * a pending batch with 3 of a line and a delivered batch with 2 give 5, and a cancelled batch
     * adds nothing.
     */
    fun recalculateAllocatedQuantities() {
        val newAllocated = ConcurrentHashMap<String, Int>()
        deliveryBatches.values.filter {
            !deletedBatchIds.contains(it.id) &&
                it.deliveryStatus != DeliveryStatus.CANCELLED
        }.forEach { batch ->
            batch.items.forEach { item ->
                newAllocated[item.id] = (newAllocated[item.id] ?: 0) + item.quantity.toInt()
            }
        }
        allocatedQuantities.clear()
        allocatedQuantities.putAll(newAllocated)
        println("DeliveryRepository: 已重新计算占用数量: $allocatedQuantities")
    }

    /**
     * Derives the order status from the batches left after a removal. A cancelled order stays
     * cancelled. The status is COMPLETED when each original line and each restock-only line has
     * delivered at least its effective quantity. Otherwise it is SHIPPING when a batch is in
     * progress or anything was delivered, and PENDING if not. all() is true on empty collections,
     * so an order with no lines and no restock-only lines becomes COMPLETED.
     */
    private fun recalculateOrderStatus(
        order: com.caldaria.merchant.data.model.Order,
        remainingBatches: List<DeliveryBatch>
    ): OrderStatus {
        if (order.status == OrderStatus.CANCELLED) return OrderStatus.CANCELLED

        val restockedByOrderItem = mutableMapOf<String, Double>()
        order.restockRecords.forEach { record ->
            record.items.forEach { item ->
                restockedByOrderItem[item.orderItemId] = (restockedByOrderItem[item.orderItemId] ?: 0.0) + item.quantity
            }
        }

        val returnedByOrderItem = mutableMapOf<String, Double>()
        order.returnRecords.forEach { record ->
            record.items.forEach { item ->
                returnedByOrderItem[item.orderItemId] = (returnedByOrderItem[item.orderItemId] ?: 0.0) + item.quantity
            }
        }

        // Restocked items that are not part of the original order, net of returns
        val originalItemIds = order.items.map { it.id }.toSet()
        // Holds restock-only lines net of returns. A line that nets to zero neither blocks
        // completion nor counts as progress.
        val reissuedOnlyOrderItems = restockedByOrderItem
            .filterKeys { it !in originalItemIds }
            .mapValues { (orderItemId, quantity) ->
                (quantity.toInt() - (returnedByOrderItem[orderItemId]?.toInt() ?: 0)).coerceAtLeast(0)
            }

        val hasDeliveredProgress = order.items.any { item ->
            val deliveredQty = remainingBatches.filter { it.deliveryStatus == DeliveryStatus.DELIVERED }.sumOf { batch ->
                batch.items.filter { orderItem -> orderItem.id == item.id }.sumOf { orderItem -> orderItem.quantity.toInt() }
            }
            deliveredQty > 0
        } || reissuedOnlyOrderItems.any { (orderItemId, expectedQty) ->
            val deliveredQty = remainingBatches.filter { it.deliveryStatus == DeliveryStatus.DELIVERED }.sumOf { batch ->
                batch.items.filter { orderItem -> orderItem.id == orderItemId }.sumOf { orderItem -> orderItem.quantity.toInt() }
            }
            expectedQty > 0 && deliveredQty > 0
        }

        val allItemsFullyDelivered = order.items.all { item ->
            val expectedByBatches = item.quantity.toInt() + (restockedByOrderItem[item.id]?.toInt() ?: 0) - (returnedByOrderItem[item.id]?.toInt() ?: 0)
            val expectedQty = expectedByBatches.coerceAtLeast(0)
            val deliveredQty = remainingBatches.filter { it.deliveryStatus == DeliveryStatus.DELIVERED }.sumOf { batch ->
                batch.items.filter { orderItem -> orderItem.id == item.id }.sumOf { orderItem -> orderItem.quantity.toInt() }
            }
            deliveredQty >= expectedQty
        } && reissuedOnlyOrderItems.all { (orderItemId, expectedQty) ->
            val deliveredQty = remainingBatches.filter { it.deliveryStatus == DeliveryStatus.DELIVERED }.sumOf { batch ->
                batch.items.filter { orderItem -> orderItem.id == orderItemId }.sumOf { orderItem -> orderItem.quantity.toInt() }
            }
            expectedQty <= 0 || deliveredQty >= expectedQty
        }
        val anyInProgress = remainingBatches.any { it.deliveryStatus == DeliveryStatus.IN_PROGRESS }

        return when {
            allItemsFullyDelivered -> OrderStatus.COMPLETED
            anyInProgress -> OrderStatus.SHIPPING
            hasDeliveredProgress -> OrderStatus.SHIPPING
            else -> OrderStatus.PENDING
        }
    }
    
    /**
     * Negative values fail. Otherwise the new quantity must fit within total minus allocated.
     * Example: total 10 with allocated 7 accepts up to 3.
     */
    fun validateDeliveryQuantity(itemId: String, newQuantity: Int): Boolean {
        if (newQuantity < 0) return false
        val totalRemaining = getRemainingAllocatableQuantity(itemId)
        return newQuantity <= totalRemaining
    }
    
    /**
     * The deleted-id set and its order map are not cleared and are saved again, so deletions
     * survive a clear.
     */
    fun clearAllData() {
        deliveryBatches.clear()
        deliveryProofs.clear()
        deliveredQuantities.clear()
        allocatedQuantities.clear()
        totalOrderQuantities.clear()
        saveData()
        println("DeliveryRepository: 所有数据已清空")
    }
    
    fun getAllDeliveryProofs(): List<DeliveryProof> = deliveryProofs.toList()
    
    fun getDeliveryProofsByBatchId(batchId: String): List<DeliveryProof> {
        return deliveryProofs.filter { it.batchId == batchId }
    }




    
    // 根据批次ID获取商品列表
    fun getItemsByBatchId(batchId: String): List<DeliveryItem> {
        // Each call creates fresh random DeliveryItem ids, so items from two calls do not match by
        // id. An unknown batch gives an empty list.
        val batch = getDeliveryBatchById(batchId)
        return batch?.items?.map { orderItem ->
            ProductRepository.getProductById(orderItem.productId)
            DeliveryItem(
                id = "di_${UUID.randomUUID()}",
                batchId = batchId,
                productId = orderItem.productId,
                quantity = orderItem.quantity.toInt(),
                unit = orderItem.unit,
                productName = orderItem.productName,
                price = orderItem.price
            )
        } ?: emptyList()
    }
    
    // 更新已配送数量
    fun updateDeliveredQuantities(items: Map<String, Int>): Boolean {
        // Adds entries in map iteration order. An id with no total, or a sum above its total,
        // returns false at once, and entries processed earlier stay written. Nothing is saved
        // here. Example: with total 5 and delivered 3, adding 2 succeeds and adding 3 fails.
        try {
            // 逐项验证并更新配送数量
            items.forEach { (itemId, quantity) ->
                val currentQuantity = deliveredQuantities.getOrDefault(itemId, 0)
                val newQuantity = currentQuantity + quantity
                val totalQuantity = totalOrderQuantities[itemId] ?: return false
                
                // 检查配送数量是否超过订单总数量
                if (newQuantity > totalQuantity) {
                    return false
                }

                deliveredQuantities[itemId] = newQuantity
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }
    
    // 添加配送证明
    fun addDeliveryProof(proof: DeliveryProof) {
        // 检查是否已存在相同ID的配送证明，避免重复添加
        val existingProofIndex = deliveryProofs.indexOfFirst { it.id == proof.id }
        // Upserts the proof by id in the flat list, then in the indexed batch, then in the owning
        // order when that order already lists the batch. saveData runs even when the batch is
        // unknown.
        if (existingProofIndex >= 0) {
            deliveryProofs[existingProofIndex] = proof
            println("DeliveryRepository: 更新已存在的配送凭证 ${proof.id}")
        } else {
            deliveryProofs.add(proof)
            println("DeliveryRepository: 添加新的配送凭证 ${proof.id}")
        }

        // 更新对应批次的deliveryProofs字段
        val batch = deliveryBatches[proof.batchId]
        if (batch != null) {
            // 检查批次中是否已存在此配送证明
            val proofExistsInBatch = batch.deliveryProofs.any { it.id == proof.id }
            if (proofExistsInBatch) {
                // 更新批次中的配送证明
                val updatedProofs = batch.deliveryProofs.map { 
                    if (it.id == proof.id) proof else it 
                }
                deliveryBatches[batch.id] = batch.copy(deliveryProofs = updatedProofs)
                println("DeliveryRepository: 已更新批次 ${batch.id} 中的配送凭证 ${proof.id}")
            } else {
                // 添加到批次列表
                deliveryBatches[batch.id] = batch.copy(deliveryProofs = batch.deliveryProofs + proof)
                println("DeliveryRepository: 已将配送凭证 ${proof.id} 关联到批次 ${batch.id}")
            }

            // 关键步骤：同步到OrderRepository中的对应订单
            try {
                val order = OrderRepository.getOrderById(batch.orderId)
                // 仅当订单中包含该批次时才同步
                if (order != null && order.deliveryBatches.any { it.id == batch.id }) {
                    // 更新订单中的配送批次信息
                    val updatedOrder = order.copy(
                        deliveryBatches = order.deliveryBatches.map { b ->
                            if (b.id == batch.id) {
                                // Takes the batch copy written just above, falling back to the
                                // order's own copy.
                                deliveryBatches[batch.id] ?: b
                            } else b
                        }
                    )

                    // 更新订单仓库中的订单
                    OrderRepository.updateOrder(updatedOrder)
                    println("DeliveryRepository: 已同步订单 ${order.id} 中的批次 ${batch.id} 的配送凭证")
                }
            } catch (e: Exception) {
                println("DeliveryRepository: 同步配送凭证到订单时出错: ${e.message}")
                e.printStackTrace()
            }
        } else {
            println("DeliveryRepository: 警告 - 配送凭证 ${proof.id} 对应的批次 ${proof.batchId} 不存在")
        }
        
        // 立即保存数据
        saveData()
    }

    fun addDeliveryProofsToBatch(batchId: String, proofs: List<DeliveryProof>) {
        // Each proof is copied with this batch id, so proofs that belonged to another batch are
        // attached here.
        proofs.forEach { addDeliveryProof(it.copy(batchId = batchId)) }
    }
    
    // 删除配送证明
    fun removeDeliveryProof(proofId: String) {
        // Removes the proof from the flat list only. The batch's deliveryProofs and the order
        // still hold it, and nothing is saved.
        deliveryProofs.removeIf { it.id == proofId }
    }
    
    // 回滚配送数量
    fun rollbackDeliveredQuantity(itemId: String, quantity: Int): Boolean {
        // Rejects negative input. Otherwise it subtracts with a floor of zero and saves. Example:
        // 3 delivered minus 5 gives 0.
        if (quantity < 0) return false
        
        val currentQuantity = deliveredQuantities.getOrDefault(itemId, 0)
        val newQuantity = (currentQuantity - quantity).coerceAtLeast(0)
        
        deliveredQuantities[itemId] = newQuantity
        println("DeliveryRepository: 回滚商品 $itemId 已配送数量 $quantity，从 $currentQuantity 变为 $newQuantity")
        
        // 立即保存数据
        saveData()
        return true
    }
    
    // 强制设置已配送数量（谨慎使用）
    fun setDeliveredQuantity(itemId: String, quantity: Int) {
        // Overwrites the count without checking the total. Negative values are ignored, and
        // nothing is saved.
        if (quantity >= 0) {
            deliveredQuantities[itemId] = quantity
        }
    }
    
    // 获取订单商品总数量
    fun getTotalOrderQuantity(itemId: String): Int? {
        return totalOrderQuantities[itemId]
    }

    // 数据持久化方法
    fun saveData() {
        try {
            // Without an application instance the save is skipped silently.
            val context = CaldaRiaApp.getInstance() ?: return

            // 保存配送批次数据
            val batchesJson = org.json.JSONArray()
            // Each batch is written with its items and its embedded proofs; the flat proof list is
            // written separately below.
            deliveryBatches.values.forEach { batch ->
                val batchObj = org.json.JSONObject().apply {
                    put("id", batch.id)
                    put("batchNumber", batch.batchNumber)
                    put("orderId", batch.orderId)
                    put("remarks", batch.remarks)
                    put("deliveryRemarks", batch.deliveryRemarks)

                    // 添加批次项目
                    val itemsArray = org.json.JSONArray()
                    batch.items.forEach { item ->
                        val itemObj = org.json.JSONObject().apply {
                            put("id", item.id)
                            put("productId", item.productId)
                            put("productName", item.productName)
                            put("quantity", item.quantity)
                            put("unit", item.unit)
                            put("price", item.price)
                        }
                        itemsArray.put(itemObj)
                    }
                    put("items", itemsArray)

                    put("deliveryStatus", batch.deliveryStatus.name)
                    // A null person is written as an empty string, because loadData reads this
                    // field with getString.
                    put("deliveryPerson", batch.deliveryPerson ?: "")
                    // Nullable instants are written as JSON null, and loadData checks isNull
                    // before reading them.
                    put("deliveryTime", batch.deliveryTime?.toEpochMilli() ?: org.json.JSONObject.NULL)
                    put("actualDeliveryTime", batch.actualDeliveryTime?.toEpochMilli() ?: org.json.JSONObject.NULL)
                    // loadData reads the warehouse fields with optString and discards both blank
                    // values and the text null.
                    put("warehouseId", batch.warehouseId ?: org.json.JSONObject.NULL)
                    put("warehouseName", batch.warehouseName ?: org.json.JSONObject.NULL)
                    put("vehicleNumber", batch.vehicleNumber)
                    put("creationTime", batch.creationTime.toEpochMilli())
                    put("destinationAddress", batch.destinationAddress)
                    put("customerName", batch.customerName)
                    put("customerPhone", batch.customerPhone)

                    // 添加配送证明
                    val proofsArray = org.json.JSONArray()
                    batch.deliveryProofs.forEach { proof ->
                        val proofObj = org.json.JSONObject().apply {
                            put("id", proof.id)
                            put("batchId", proof.batchId)
                            put("photoUrl", proof.photoUrl)
                            put("uploadTime", proof.uploadTime)
                            put("location", proof.location)
                            put("note", proof.note ?: "")
                            put("type", proof.type ?: "")
                        }
                        proofsArray.put(proofObj)
                    }
                    put("deliveryProofs", proofsArray)
                }
                batchesJson.put(batchObj)
            }

            // 保存配送证明数据
            val proofsJson = org.json.JSONArray()
            deliveryProofs.forEach { proof ->
                val proofObj = org.json.JSONObject().apply {
                    put("id", proof.id)
                    put("batchId", proof.batchId)
                    put("photoUrl", proof.photoUrl)
                    put("uploadTime", proof.uploadTime)
                    put("location", proof.location)
                    put("note", proof.note ?: "")
                    put("type", proof.type ?: "")
                }
                proofsJson.put(proofObj)
            }

            // 保存已配送数量
            val deliveredQuantitiesJson = org.json.JSONObject()
            // The three quantity maps are written as JSON objects keyed by order item id.
            deliveredQuantities.forEach { (key, value) ->
                deliveredQuantitiesJson.put(key, value)
            }
            
            // 保存已分配数量
            val allocatedQuantitiesJson = org.json.JSONObject()
            allocatedQuantities.forEach { (key, value) ->
                allocatedQuantitiesJson.put(key, value)
            }
            
            // 保存订单商品总数量
            val totalOrderQuantitiesJson = org.json.JSONObject()
            totalOrderQuantities.forEach { (key, value) ->
                totalOrderQuantitiesJson.put(key, value)
            }

            // 保存到SharedPreferences
            context.getSharedPreferences("delivery_data", android.content.Context.MODE_PRIVATE)
                .edit()
                .putString("delivery_batches_data", batchesJson.toString())
                .putString("delivery_proofs_data", proofsJson.toString())
                .putString("delivered_quantities_data", deliveredQuantitiesJson.toString())
                .putString("allocated_quantities_data", allocatedQuantitiesJson.toString())
                .putString("total_order_quantities_data", totalOrderQuantitiesJson.toString())
                .putString("deleted_delivery_batch_ids", org.json.JSONArray(deletedBatchIds.toList()).toString())
                .putString(
                    "deleted_delivery_batch_order_ids",
                    org.json.JSONObject().apply {
                        // Deleted ids are stored in two forms: a plain array, and an object from
                        // batch id to order id for the entries that have one.
                        deletedBatchOrderIds.forEach { (batchId, orderId) -> put(batchId, orderId) }
                    }.toString()
                )
                .commit() // 使用commit确保立即写入磁盘

            println("DeliveryRepository: 数据已保存到持久化存储")

            // 关键步骤：确保订单数据也被持久化
            // 不直接操作OrderRepository的内部变量，而是使用公共方法
            try {
                // 获取当前的订单列表并强制保存
                val orders = OrderRepository.getAllOrders()
                SharedPrefsHelper.saveOrders(orders)
                println("DeliveryRepository: 已强制持久化所有订单数据")
            } catch (e: Exception) {
                Log.e("DeliveryRepository", "同步更新订单数据失败", e)
            }

        } catch (e: Exception) {
            // Failures are printed and swallowed, and callers get no signal that the save failed.
            println("DeliveryRepository: 保存数据失败: ${e.message}")
            e.printStackTrace()
        }
    }







    /**
     * 全量读取入口：已迁移到 Room 时从订单聚合恢复，否则读取 SharedPreferences。
     */
    fun loadData() {
        // Deleted ids load first so both branches can filter by them. When LocalPersistence
        // reports migrated data, the index is rebuilt from those orders and SharedPreferences is
        // not read.
        try {
            loadDeletedBatchIds()
            val sqlOrderData = LocalPersistence.readOrderData()
            if (sqlOrderData.migrated) {
                restoreRuntimeIndexFromOrders(sqlOrderData.orders)
                stripDeletedBatchesFromRuntime()
                Log.i("DeliveryRepository", "已从 Room 订单聚合恢复配送索引: ${deliveryBatches.size} 个批次")
                return
            }
            val context = CaldaRiaApp.getInstance() ?: return
            val sharedPreferences = context.getSharedPreferences("delivery_data", Context.MODE_PRIVATE)
            // Reads the deleted ids again from the same file. The set only grows, so the repeat
            // adds nothing new.
            loadDeletedBatchIds(sharedPreferences)
            // 加载前清空缓存
            deliveryBatches.clear()
            deliveryProofs.clear()
            deliveredQuantities.clear()
            // allocatedQuantities is not cleared here. Loaded keys overwrite it, and it is
            // recomputed when nothing was saved.
            totalOrderQuantities.clear()

            // 加载配送批次数据
            val deliveryBatchesData = sharedPreferences.getString("delivery_batches_data", null)
            if (!deliveryBatchesData.isNullOrEmpty()) {
                // Required fields are read with getString, getInt and similar calls, which throw
                // when a field is missing. One bad record stops the rest of loadData through the
                // outer catch.
                val jsonArray = JSONArray(deliveryBatchesData)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    val itemsArray = obj.getJSONArray("items")
                    val itemsList = mutableListOf<OrderItem>()
                    for (j in 0 until itemsArray.length()) {
                        val itemObj = itemsArray.getJSONObject(j)
                        itemsList.add(
                            OrderItem(
                                id = itemObj.getString("id"),
                                productId = itemObj.getString("productId"),
                                productName = itemObj.getString("productName"),
                                quantity = itemObj.getDouble("quantity"),
                                unit = itemObj.getString("unit"),
                                price = itemObj.getDouble("price")
                            )
                        )
                    }

                    val deliveryTime = if (obj.has("deliveryTime") && !obj.isNull("deliveryTime")) {
                        Instant.ofEpochMilli(obj.getLong("deliveryTime"))
                    } else null

                    val actualDeliveryTime =
                        if (obj.has("actualDeliveryTime") && !obj.isNull("actualDeliveryTime")) {
                            Instant.ofEpochMilli(obj.getLong("actualDeliveryTime"))
                        } else null

                    val remarks = if (obj.has("remarks") && !obj.isNull("remarks")) {
                        obj.getString("remarks")
                    } else ""
                    val deliveryRemarks =
                        if (obj.has("deliveryRemarks") && !obj.isNull("deliveryRemarks")) {
                            obj.getString("deliveryRemarks")
                        } else ""

                    // 恢复deliveryProofs字段
                    val deliveryProofs = mutableListOf<DeliveryProof>()
                    if (obj.has("deliveryProofs") && !obj.isNull("deliveryProofs")) {
                        val proofsArray = obj.getJSONArray("deliveryProofs")
                        for (j in 0 until proofsArray.length()) {
                            val proofObj = proofsArray.getJSONObject(j)
                            // Embedded proofs tolerate a missing note or type, while the flat
                            // proof list below reads both as required.
                            deliveryProofs.add(
                                DeliveryProof(
                                    id = proofObj.getString("id"),
                                    batchId = proofObj.getString("batchId"),
                                    photoUrl = proofObj.getString("photoUrl"),
                                    uploadTime = proofObj.getLong("uploadTime"),
                                    location = proofObj.getString("location"),
                                    note = if (proofObj.has("note")) proofObj.getString("note") else "",
                                    type = if (proofObj.has("type")) proofObj.getString("type") else ""
                                )
                            )
                        }
                    }

                    // DeliveryStatus.valueOf throws for a status name the enum does not define,
                    // and getInt requires batchNumber to be present.
                    val batch = DeliveryBatch(
                        id = obj.getString("id"),
                        // 恢复batchNumber字段
                        batchNumber = obj.getInt("batchNumber"),
                        orderId = obj.getString("orderId"),
                        items = itemsList,
                        deliveryStatus = DeliveryStatus.valueOf(obj.getString("deliveryStatus")),
                        deliveryPerson = obj.getString("deliveryPerson"),
                        deliveryTime = deliveryTime,
                        actualDeliveryTime = actualDeliveryTime,
                        deliveryProofs = deliveryProofs,
                        remarks = remarks,
                        deliveryRemarks = deliveryRemarks,
                        // 恢复warehouseId字段
                        warehouseId = obj.optString("warehouseId").takeIf { it.isNotBlank() && it != "null" },
                        // 恢复warehouseName字段
                        warehouseName = obj.optString("warehouseName")
                            .takeIf { it.isNotBlank() && it != "null" },
                        vehicleNumber = obj.getString("vehicleNumber"),
                        // 恢复creationTime字段
                        creationTime = Instant.ofEpochMilli(obj.getLong("creationTime")),
                        // 恢复destinationAddress字段
                        destinationAddress = obj.getString("destinationAddress"),
                        // 恢复customerName字段
                        customerName = obj.getString("customerName"),
                        // 恢复customerPhone字段
                        customerPhone = obj.getString("customerPhone")
                    )
                    deliveryBatches[batch.id] = batch
                }
            }

            val deliveryProofsData = sharedPreferences.getString("delivery_proofs_data", null)
            if (!deliveryProofsData.isNullOrEmpty()) {
                val jsonArray = JSONArray(deliveryProofsData)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    val proof = DeliveryProof(
                        id = obj.getString("id"),
                        batchId = obj.getString("batchId"),
                        photoUrl = obj.getString("photoUrl"),
                        uploadTime = obj.getLong("uploadTime"),
                        location = obj.getString("location"),
                        note = obj.getString("note"),
                        type = obj.getString("type")
                    )
                    deliveryProofs.add(proof)
                }

                // 将deliveryProofs整合进对应的批次数据
                val proofsByBatchId = deliveryProofs.groupBy { it.batchId }
                deliveryBatches.forEach { (batchId, batch) ->
                    val batchProofs = proofsByBatchId[batchId] ?: emptyList()
                    if (batchProofs.isNotEmpty()) {
                        // 使用copy方法创建新的DeliveryBatch实例并更新到Map中
                        deliveryBatches[batchId] = batch.copy(deliveryProofs = batchProofs)
                    }
                }
            }

            // 加载已发货数量映射
            val deliveredQuantitiesData =
                sharedPreferences.getString("delivered_quantities_data", null)
            if (!deliveredQuantitiesData.isNullOrEmpty()) {
                val jsonObject = org.json.JSONObject(deliveredQuantitiesData)
                jsonObject.keys().forEach { key ->
                    deliveredQuantities[key] = jsonObject.getInt(key)
                }
            }

            // 加载订单原始总数量映射
            val totalOrderQuantitiesData =
                sharedPreferences.getString("total_order_quantities_data", null)
            if (!totalOrderQuantitiesData.isNullOrEmpty()) {
                val jsonObject = org.json.JSONObject(totalOrderQuantitiesData)
                jsonObject.keys().forEach { key ->
                    totalOrderQuantities[key] = jsonObject.getInt(key)
                }
            }

            // 加载已分配数量映射
            val allocatedQuantitiesData =
                sharedPreferences.getString("allocated_quantities_data", null)

            if (!allocatedQuantitiesData.isNullOrEmpty()) {
                val jsonObject = org.json.JSONObject(allocatedQuantitiesData)
                jsonObject.keys().forEach { key ->
                    allocatedQuantities[key] = jsonObject.getInt(key)
                }
            } else {
                // 没有保存的分配数据时重新计算
                recalculateAllocatedQuantities()
            }

            // 如果没有找到任何批次数据，尝试从订单中恢复
            if (deliveryBatches.isEmpty()) {
                // With no saved batches, the index is rebuilt from non-deleted orders: batches,
                // proofs, delivered counts from DELIVERED batches, allocation from non-cancelled
                // ones, and effective totals per order. Storage is written only if at least one
                // batch was restored.
                try {
                    var restoredCount = 0
                    val allOrdersForRestore = OrderRepository.getAllOrdersUnfiltered()
                        .filter { !it.isDeleted }
                    allocatedQuantities.clear()
                    for (order in allOrdersForRestore) {
                        // 使用 withoutDeletedBatches 过滤已删除的批次
                        val nonDeletedBatches = withoutDeletedBatches(order.deliveryBatches)
                        for (batch in nonDeletedBatches) {
                            deliveryBatches[batch.id] = batch
                            // 恢复配送照片
                            for (proof in batch.deliveryProofs) {
                                if (deliveryProofs.none { it.id == proof.id }) {
                                    deliveryProofs.add(proof)
                                }
                            }
                            // 重建发货数量统计
                            if (batch.deliveryStatus == DeliveryStatus.DELIVERED) {
                                for (item in batch.items) {
                                    val currentDelivered = deliveredQuantities[item.id] ?: 0
                                    deliveredQuantities[item.id] =
                                        currentDelivered + item.quantity.toInt()
                                }
                            }
                            // 重建已分配数量统计
                            if (batch.deliveryStatus != DeliveryStatus.CANCELLED) {
                                for (item in batch.items) {
                                    val currentQty = allocatedQuantities[item.id] ?: 0
                                    allocatedQuantities[item.id] = currentQty + item.quantity.toInt()
                                }
                            }
                            restoredCount++
                        }
                        // 恢复订单原始数量
                        for ((itemId, quantity) in buildEffectiveTotalQuantityMap(order)) {
                            totalOrderQuantities[itemId] = quantity
                        }
                    }
                    if (restoredCount > 0) {
                        println("DeliveryRepository: ★★★ 从订单中恢复了 $restoredCount 个配送批次 ★★★")
                        saveData() // 保存恢复的数据
                    }
                } catch (e: Exception) {
                    println("DeliveryRepository: 从订单恢复批次数据失败: ${e.message}")
                    e.printStackTrace()
                }
            } else {
                // 每次加载时都同步deliveryBatches到OrderRepository
                // 确保订单系统与配送模块的数据保持一致
                // 同时移除订单中不存在于deliveryBatches的陈旧批次
                try {
                    // With saved batches, the index is treated as authoritative for orders. Order
                    // batches missing from it are dropped, and kept ones are replaced by the
                    // indexed copy and sorted by batchNumber. An order is rewritten through
                    // updateOrder with defaults when its id set differs from the index's. Indexed
                    // batches absent from the order's list are not added to it.
                    var hasUpdate = false
                    OrderRepository.getAllOrdersUnfiltered().forEach { order ->
                        // 获取该订单在配送系统中的所有批次ID（作为权威数据源）
                        val deliveryBatchIds = getDeliveryBatchesByOrderId(order.id).map { batch -> batch.id }.toSet()

                        // 从订单的deliveryBatches中只保留仍然存在于deliveryBatches中的批次
                        val syncedOrderBatches = order.deliveryBatches
                            .filter { it.id in deliveryBatchIds }
                            .map { deliveryBatches[it.id] ?: it } // 使用deliveryBatches中的最新版本
                            .sortedBy { it.batchNumber } // 按批次号升序排列

                        // 比较：如果订单系统中的批次ID集合与配送系统中不同，或有陈旧批次需要清理
                        val orderBatchIds = order.deliveryBatches.map { deliveryBatch -> deliveryBatch.id }.toSet()
                        if (syncedOrderBatches.size != order.deliveryBatches.size || orderBatchIds != deliveryBatchIds) {
                            // 直接更新订单中的批次数据（使用完整同步，包括移除删除的批次）
                            OrderRepository.updateOrder(order.copy(
                                deliveryBatches = syncedOrderBatches
                            ))
                            println("DeliveryRepository: 同步订单 ${order.orderNumber} 的批次: ${order.deliveryBatches.size} -> ${syncedOrderBatches.size}")
                            hasUpdate = true
                        }
                    }
                    if (hasUpdate) {
                        println("DeliveryRepository: 已同步批次信息到订单系统")
                    }
                } catch (e: Exception) {
                    println("DeliveryRepository: 同步批次信息到订单系统失败: ${e.message}")
                    e.printStackTrace()
                }

            }

            println("DeliveryRepository: 已从持久化存储加载数据")
        } catch (e: Exception) {
            println("DeliveryRepository: 加载数据失败: ${e.message}")
            e.printStackTrace()
        }
    }



    /**
     * Rebuilds the in-memory delivery index (batches, proofs and quantities) from the given orders.
     */
    private fun restoreRuntimeIndexFromOrders(orders: List<Order>) {
        // Clears all five runtime collections, then refills them from non-deleted orders while
        // skipping deleted batches; deletedBatchIds must be loaded first for that skip to work.
        // Allocation is recomputed afterwards from the rebuilt index.
        deliveryBatches.clear()
        deliveryProofs.clear()
        deliveredQuantities.clear()
        allocatedQuantities.clear()
        totalOrderQuantities.clear()

        orders
            .filterNot { it.isDeleted }
            .forEach { order ->
                withoutDeletedBatches(order.deliveryBatches).forEach { batch ->
                    deliveryBatches[batch.id] = batch

                    for (proof in batch.deliveryProofs) {
                        if (deliveryProofs.none { it.id == proof.id }) {
                            deliveryProofs.add(proof)
                        }
                    }

                    if (batch.deliveryStatus == DeliveryStatus.DELIVERED) {
                        for (item in batch.items) {
                            deliveredQuantities[item.id] = (deliveredQuantities[item.id] ?: 0) + item.quantity.toInt()
                        }
                    }
                }

                for ((itemId, quantity) in buildEffectiveTotalQuantityMap(order)) {
                    totalOrderQuantities[itemId] = quantity
                }
            }

        recalculateAllocatedQuantities()
    }

    /**
     * Syncs runtime batches and proofs from the given orders and drops batches that are gone or deleted.
     */
    fun syncBatchesFromOrders(orders: List<Order>) {
        try {
            // Merges rather than replaces. An indexed batch keeps its items and other fields,
            // gains only proofs with new ids, copies the order's status, and takes
            // actualDeliveryTime only when it has none. Totals are overwritten per order.
            val ordersToSync = orders.filterNot { it.isDeleted }

            var addedCount = 0
            var updatedCount = 0
            val activeBatchIds = mutableSetOf<String>()

            ordersToSync.forEach { order ->
                withoutDeletedBatches(order.deliveryBatches).forEach { batch ->
                    activeBatchIds.add(batch.id)
                    val existingBatch = deliveryBatches[batch.id]

                    if (existingBatch == null) {
                        deliveryBatches[batch.id] = batch
                        for (proof in batch.deliveryProofs) {
                            if (deliveryProofs.none { it.id == proof.id }) {
                                deliveryProofs.add(proof)
                            }
                        }
                        addedCount++
                    } else {
                        val existingProofIds = existingBatch.deliveryProofs.map { it.id }.toSet()
                        val newProofs = batch.deliveryProofs.filter { it.id !in existingProofIds }

                        var updatedBatch = existingBatch
                        var hasChanges = false

                        if (newProofs.isNotEmpty()) {
                            updatedBatch = existingBatch.copy(deliveryProofs = existingBatch.deliveryProofs + newProofs)
                            for (proof in newProofs) {
                                if (deliveryProofs.none { it.id == proof.id }) {
                                    deliveryProofs.add(proof)
                                }
                            }
                            hasChanges = true
                        }

                        if (batch.deliveryStatus != existingBatch.deliveryStatus) {
                            Log.d(
                                "DeliveryRepository",
                                "★★★ 同步批次状态: ${existingBatch.deliveryStatus} -> ${batch.deliveryStatus}, batchId=${batch.id}"
                            )
                            updatedBatch = updatedBatch.copy(
                                status = batch.deliveryStatus,
                                deliveryStatus = batch.deliveryStatus
                            )
                            hasChanges = true
                        }

                        if (batch.actualDeliveryTime != null && existingBatch.actualDeliveryTime == null) {
                            updatedBatch = updatedBatch.copy(actualDeliveryTime = batch.actualDeliveryTime)
                            hasChanges = true
                        }

                        if (hasChanges) {
                            deliveryBatches[batch.id] = updatedBatch
                            updatedCount++
                        }
                    }
                }

                for ((itemId, quantity) in buildEffectiveTotalQuantityMap(order)) {
                    totalOrderQuantities[itemId] = quantity
                }
            }

            // Batches absent from all of the given orders, or marked deleted, are removed. The
            // orders argument must therefore be the full list, or batches of orders not passed in
            // are dropped as obsolete.
            val obsoleteBatchIds = deliveryBatches.keys.filter { it !in activeBatchIds || it in deletedBatchIds }
            obsoleteBatchIds.forEach { batchId ->
                deliveryBatches.remove(batchId)
                deliveryProofs.removeIf { it.batchId == batchId }
                Log.d("DeliveryRepository", "★★★ 清理已删除的批次: $batchId")
            }
            val deletedCount = obsoleteBatchIds.size

            // Allocation and delivered counts are rebuilt from the index only when something
            // changed. The totals written above are saved only in that case too.
            if (addedCount > 0 || updatedCount > 0 || deletedCount > 0) {
                recalculateAllocatedQuantities()

                deliveredQuantities.clear()
                deliveryBatches.values
                    .filter { it.id !in deletedBatchIds && it.deliveryStatus == DeliveryStatus.DELIVERED }
                    .forEach { batch ->
                        batch.items.forEach { item ->
                            deliveredQuantities[item.id] = (deliveredQuantities[item.id] ?: 0) + item.quantity.toInt()
                        }
                    }
            }

            if (addedCount > 0 || updatedCount > 0 || deletedCount > 0) {
                Log.i(
                    "DeliveryRepository",
                    "★★★ 从订单同步批次: 新增 $addedCount, 更新 $updatedCount, 清理 $deletedCount ★★★"
                )
                saveData()
            }
        } catch (e: Exception) {
            Log.e("DeliveryRepository", "从订单同步批次数据失败", e)
        }
    }

    /**
     * 更新配送批次
     */
    fun updateDeliveryBatch(batch: DeliveryBatch) {
        // Writes the batch to the index only; the owning order and the delivered and allocated
        // counts are left as they are. Proofs with matching ids are replaced and others are added,
        // and an empty proof list leaves the flat list unchanged. Deleted ids are ignored.
        if (batch.id in deletedBatchIds) return
        deliveryBatches[batch.id] = batch
        // 如果有配送凭证，同步更新到凭证列表
        if (batch.deliveryProofs.isNotEmpty()) {
            deliveryProofs.removeIf { proof -> batch.deliveryProofs.any { it.id == proof.id } }
            deliveryProofs.addAll(batch.deliveryProofs)
            println("DeliveryRepository: 已同步更新配送凭证，批次ID=${batch.id}，凭证数量=${batch.deliveryProofs.size}")
        }

        saveData()
    }

    /**
     * 更新配送凭证的URI
     */
    fun updateDeliveryProofUri(proofId: String, newUri: String): Boolean {
        // Changes the proof's photoUrl in the flat list, in each indexed batch that holds it, and
        // in those batches' orders, then saves. A null or empty type becomes a fixed default
        // label. An unknown proof id returns false with nothing saved.
        return try {
            // 1. 更新凭证列表中的URI
            val proofIndex = deliveryProofs.indexOfFirst { it.id == proofId }
            if (proofIndex != -1) {
                val oldProof = deliveryProofs[proofIndex]
                val updatedProof = oldProof.copy(photoUrl = newUri, type = oldProof.type?.ifEmpty { null } ?: "配送凭证")
                deliveryProofs[proofIndex] = updatedProof

                // 2. 同步更新批次中的配送凭证
                deliveryBatches.values.forEach { batch ->
                    val proofIdx = batch.deliveryProofs.indexOfFirst { it.id == proofId }
                    if (proofIdx != -1) {
                        val updatedProofs = batch.deliveryProofs.toMutableList()
                        updatedProofs[proofIdx] = updatedProof
                        val updatedBatch = batch.copy(deliveryProofs = updatedProofs)
                        deliveryBatches[batch.id] = updatedBatch

                        // 同步更新orderRepository中的订单
                        OrderRepository.getOrderById(batch.orderId)?.let { order ->
                            val updatedOrder = order.copy(
                                deliveryBatches = order.deliveryBatches.map {
                                    if (it.id == batch.id) updatedBatch else it
                                }
                            )
                            OrderRepository.updateOrder(updatedOrder)
                        }
                    }
                }

                saveData()
                println("DeliveryRepository: 已更新配送凭证URI，ID=$proofId")
                true
            } else {
                println("DeliveryRepository: 找不到配送凭证，ID=$proofId")
                false
            }
        } catch (e: Exception) {
            println("DeliveryRepository: 更新配送凭证URI失败: ${e.message}")
            e.printStackTrace()
            false
        }
    }

    /**
     * 删除配送批次结果
     */
    data class DeliveryBatchRemovalResult(
        val success: Boolean,
        val message: String
    )

    /**
     * 配送完成结果
     */
    data class DeliveryCompletionResult(
        val success: Boolean,
        val message: String
    )
}
