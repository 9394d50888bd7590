package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import java.util.concurrent.ConcurrentHashMap

object DeliveryRepository {

    private const val TAG = "DeliveryRepository"
    
    private const val KEY_DELIVERY_BATCHES = "delivery_batches_data"
    private const val KEY_DELIVERY_PROOFS = "delivery_proofs_data"
    private const val KEY_DELIVERED_QUANTITIES = "delivered_quantities_data"
    private const val KEY_TOTAL_ORDER_QUANTITIES = "total_order_quantities_data"
    private const val KEY_ALLOCATED_QUANTITIES = "allocated_quantities_data"
    private const val KEY_DELETED_BATCH_IDS = "deleted_delivery_batch_ids"
    private const val KEY_DELETED_BATCH_ORDER_IDS = "deleted_delivery_batch_order_ids"

    @Volatile
    var lastStatusUpdateMessage: String = ""
        private set

    private val deliveryBatches = ConcurrentHashMap<String, DeliveryBatch>()
    private val deliveryProofs = mutableListOf<DeliveryProof>()
    private val deliveredQuantities = ConcurrentHashMap<String, Int>()
    private val totalOrderQuantities = ConcurrentHashMap<String, Int>()
    private val allocatedQuantities = ConcurrentHashMap<String, Int>()
    // 已删除过的发货批次 ID（持久化）
    private val deletedBatchIds = ConcurrentHashMap.newKeySet<String>()
    private val deletedBatchOrderIds = ConcurrentHashMap<String, String>()

    fun initialize() {
        loadData()
    }

    // ==================== 数据访问方法 ====================

    fun getAllDeliveryBatches(): List<DeliveryBatch> = deliveryBatches.values.toList()

    /**
     * Unlike the order-based lookups, this also returns batches marked deleted.
     */
    fun getDeliveryBatchById(id: String): DeliveryBatch? = deliveryBatches[id]

    fun getDeliveryBatchesByOrderId(orderId: String): List<DeliveryBatch> =
        deliveryBatches.values.filter { it.orderId == orderId && !deletedBatchIds.contains(it.id) }

    fun isDeletedBatch(batchId: String): Boolean = deletedBatchIds.contains(batchId)

    fun deletedBatchIdSnapshot(): Set<String> = deletedBatchIds.toSet()

    /**
     * Only batches whose order was recorded when they were marked deleted are included.
     */
    fun deletedBatchIdsForOrder(orderId: String): Set<String> =
        deletedBatchOrderIds.filterValues { it == orderId }.keys.toSet()

    fun withoutDeletedBatches(batches: List<DeliveryBatch>): List<DeliveryBatch> {
        return batches.filter { it.id !in deletedBatchIds }
    }

    /**
     * associateBy keeps the last entry per ID, so the repository's copy of a batch wins over the
     * one embedded in the order.
     */
    fun activeBatchesForOrder(order: Order): List<DeliveryBatch> {
        return (withoutDeletedBatches(order.deliveryBatches) +
            getDeliveryBatchesByOrderId(order.id))
            .associateBy { it.id }
            .values
            .sortedBy { it.deliveryDate }
    }

    fun stripDeletedBatches(order: Order): Order {
        val activeBatches = withoutDeletedBatches(order.deliveryBatches)
        // Returns the same instance when nothing was removed, so callers can compare by reference.
        return if (activeBatches.size == order.deliveryBatches.size) order else order.copy(deliveryBatches = activeBatches)
    }

    fun ingestDeletedBatchIds(orderId: String, ids: Collection<String>) {
        ids.forEach { markBatchDeleted(it, orderId) }
    }

    /**
     * 按订单 ID 删除该订单关联的所有配送批次，并保存数据。
     */
    fun removeDeliveryBatchesByOrderId(orderId: String, cleanupCloud: Boolean = true): Int {
        // Deleted-ID marks are not checked here, so every stored batch of the order is removed.
        val batches = deliveryBatches.values.filter { it.orderId == orderId }
        if (batches.isEmpty()) return 0

        batches.forEach { batch ->
            deliveryBatches.remove(batch.id)
            deliveryProofs.removeIf { it.deliveryBatchId == batch.id }
            // 对于已经发货的批次，回退出库的数量
            if (batch.deliveryStatus == DeliveryStatus.DELIVERED) {
                rollbackDeliveredQuantities(batch)
            }
            // 清理云端任务
            if (cleanupCloud) {
                cleanupCloudTask(batch.id)
            }
        }
        
        // 批量删除后重新计算已分配数量
        recalculateAllocatedQuantities()
        
        // Nothing is saved when no batch matched, because of the early return above.
        saveData()
        Log.i(TAG, "按订单删除配送批次完成: orderId=$orderId, count=${batches.size}")
        return batches.size
    }

    /**
     * Takes the text after the last underscore. For example, "extra_x_p1" gives "p1", while
     * "extra_" gives a blank string and so null.
     */
    private fun extractProductIdFromExtraOrderItemId(orderItemId: String): String? {
        if (!orderItemId.startsWith("extra_")) return null
        val candidate = orderItemId.substringAfterLast('_')
        return candidate.takeIf { it.isNotBlank() && it != orderItemId }
    }

    private fun isExistingProductId(productId: String?): Boolean {
        if (productId.isNullOrBlank()) return false
        return ProductRepository.getProductById(productId) != null
    }

    /**
     * Returns null for temporary non-stock items, which take no stock. Otherwise it tries, in
     * order: the item's own product ID, the matching order line's product ID, the ID embedded in
     * an "extra_" item ID, then a product with the same name and unit, then one with the same name
     * only. Restock details override the item's name and unit.
     */
    private fun resolveBatchItemProductId(order: Order?, item: OrderItem): String? {
        if (item.isTemporaryNonStock || item.productId.startsWith("receipt-temp:")) {
            return null
        }
        val orderItem = order?.items?.find { it.id == item.id }
        if (orderItem?.isTemporaryNonStock == true) return null

        item.productId.takeIf(::isExistingProductId)?.let { return it }
        orderItem?.productId?.takeIf(::isExistingProductId)?.let { return it }

        extractProductIdFromExtraOrderItemId(item.id)?.takeIf(::isExistingProductId)?.let { return it }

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

        ProductRepository.getAllProducts()
            .firstOrNull { it.name == productName }
            ?.id
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        return null
    }

    /**
     * Union of line IDs from items, restocks, returns and embedded batches; empty for a null
     * order.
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
     * Effective quantity is ordered plus restocked minus returned, clamped at 0. For example, 10 +
     * 3 - 5 = 8, and 2 + 0 - 5 = 0.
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
            // Lines that exist only in restock records still get an entry, equal to restocked
            // minus returned.
            restockQuantities.forEach { (orderItemId, restockQuantity) ->
                if (orderItemId in originalItemIds) return@forEach
                put(orderItemId, (restockQuantity - (returnQuantities[orderItemId] ?: 0)).coerceAtLeast(0))
            }
        }
    }

    /**
     * Sums quantities per order item ID across non-deleted delivered batches only.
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

}
