package com.caldaria.merchant.data.repository

import android.content.SharedPreferences
import com.caldaria.merchant.CaldaRiaApp
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.OrderStatus
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray

object DeliveryRepository {
    
    private val deliveryBatches = ConcurrentHashMap<String, DeliveryBatch>()
    private val deliveryProofs = mutableListOf<DeliveryProof>()
    private val deliveredQuantities = ConcurrentHashMap<String, Int>()
    private val totalOrderQuantities = ConcurrentHashMap<String, Int>()
    private val allocatedQuantities = ConcurrentHashMap<String, Int>()
    private val deletedBatchIds = ConcurrentHashMap.newKeySet<String>()
    private val deletedBatchOrderIds = ConcurrentHashMap<String, String>()
    
    private const val KEY_DELETED_BATCH_IDS = "deleted_delivery_batch_ids"
    private const val KEY_DELETED_BATCH_ORDER_IDS = "deleted_delivery_batch_order_ids"

    /**
     * Tombstones come from the "delivery_data" preferences unless a store is passed in. With no
     * app instance yet, this silently loads nothing.
     */
    private fun loadDeletedBatchIds(prefs: SharedPreferences? = null) {
        val sharedPrefs = prefs
            ?: CaldaRiaApp.getInstance()?.getSharedPreferences("delivery_data", android.content.Context.MODE_PRIVATE)
            ?: return
        val rawIds = sharedPrefs.getString(KEY_DELETED_BATCH_IDS, null)
        if (!rawIds.isNullOrBlank()) {
            // Malformed JSON is swallowed here, so IDs added before the parse failure stay loaded
            // and the rest are dropped.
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
                        // Every key in the batch-to-order map also counts as a deleted batch, even
                        // when it is absent from the plain ID list.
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
     * Drops deleted batches and their proofs from memory so tombstoned batches never surface after
     * loading.
     */
    private fun stripDeletedBatchesFromRuntime() {
        deletedBatchIds.forEach { batchId ->
            deliveryBatches.remove(batchId)
            deliveryProofs.removeIf { it.batchId == batchId }
        }
    }

    private fun cleanupCloudTask(batchId: String) {
        // Runs on its own new thread, so runBlocking does not block the caller. Failures are only
        // logged and never reach the caller.
        java.util.concurrent.Executors.newSingleThreadExecutor().execute {
            try {
                val taskRepo = DeliveryTaskRepository()
                kotlinx.coroutines.runBlocking {
                    removeCloudTask(taskRepo, batchId)
                }
            } catch (e: Exception) {
                android.util.Log.e("DeliveryRepository", "★★★ 清理云端任务异常", e)
            }
        }
    }
    
    fun updateBatchTaskId(batchId: String, taskId: String) {
        // An unknown batch ID is a no-op, and nothing is saved.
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

        // Saves even when the order update above failed, so the batch map and the order's batch
        // list can disagree.
        saveData()
        android.util.Log.i("DeliveryRepository", "批次 $batchId 已关联任务 $taskId")
    }
    
    fun setTotalOrderQuantity(itemId: String, quantity: Int) {
        // Negative totals are ignored and the previous value is kept.
        if (quantity >= 0) {
            totalOrderQuantities[itemId] = quantity
        }
    }
    
    fun getAllocatedQuantityForOrderItem(itemId: String): Int {
        return allocatedQuantities[itemId] ?: 0
    }
    
    fun getRemainingAllocatableQuantity(itemId: String): Int {
        val total = totalOrderQuantities[itemId] ?: 0
        val allocated = allocatedQuantities[itemId] ?: 0
        // Clamped so over-allocation reports zero rather than a negative. For example, a total of
        // 10 with 12 allocated returns 0. Unknown items also return 0.
        return maxOf(0, total - allocated)
    }
    
    fun recalculateAllocatedQuantities() {
        // Rebuilt from scratch and swapped in, so items whose batches were deleted or cancelled
        // fall back to zero instead of keeping stale counts.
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

    private fun recalculateOrderStatus(
        order: com.caldaria.merchant.data.model.Order,
        remainingBatches: List<DeliveryBatch>
    ): OrderStatus {
        // A cancelled order stays cancelled whatever its batches show.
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
        val reissuedOnlyOrderItems = restockedByOrderItem
            .filterKeys { it !in originalItemIds }
            .mapValues { (orderItemId, quantity) ->
                (quantity.toInt() - (returnedByOrderItem[orderItemId]?.toInt() ?: 0)).coerceAtLeast(0)
            }

        // Only DELIVERED batches count as delivered quantity, for both original and reissued-only
        // items.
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

        // Completion is checked first, so a fully delivered order is COMPLETED even if a batch is
        // still IN_PROGRESS. An order with no items and no reissued items is also COMPLETED.
        return when {
            allItemsFullyDelivered -> OrderStatus.COMPLETED
            anyInProgress -> OrderStatus.SHIPPING
            hasDeliveredProgress -> OrderStatus.SHIPPING
            else -> OrderStatus.PENDING
        }
    }
    
    fun validateDeliveryQuantity(itemId: String, newQuantity: Int): Boolean {
        // Zero is accepted. For example, with a total of 10 and 7 allocated, 3 passes and 4 fails.
        if (newQuantity < 0) return false
        val totalRemaining = getRemainingAllocatableQuantity(itemId)
        return newQuantity <= totalRemaining
    }
    
    /**
     * Deleted-batch tombstones are not cleared here, so they survive this reset.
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
}
