package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import java.util.concurrent.ConcurrentHashMap

object DeliveryRepository {

    private val deliveryBatches = ConcurrentHashMap<String, DeliveryBatch>()
    private val deliveryProofs = mutableListOf<DeliveryProof>()
    private val deliveredQuantities = ConcurrentHashMap<String, Int>()
    private val totalOrderQuantities = ConcurrentHashMap<String, Int>()
    private val allocatedQuantities = ConcurrentHashMap<String, Int>()
    private val deletedBatchIds = ConcurrentHashMap.newKeySet<String>()

    /**
     * Rebuilds the in-memory delivery index (batches, proofs and quantities) from the given orders.
     */
    private fun restoreRuntimeIndexFromOrders(orders: List<Order>) {
        // Everything is cleared first so that repeated restores do not add delivered quantities
        // twice.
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
                        // Proofs are kept unique by id across all batches.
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

        // This runs once, after every batch has been loaded.
        recalculateAllocatedQuantities()
    }

    /**
     * Syncs runtime batches and proofs from the given orders and drops batches that are gone or deleted.
     */
    fun syncBatchesFromOrders(orders: List<Order>) {
        // Failures are logged and swallowed. Changes made before the exception stay in memory
        // unsaved.
        try {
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
                        // Existing proofs are kept as they are. Only incoming proofs with unseen
                        // ids are appended, so an incoming proof with a known id never replaces
                        // the stored one.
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
                            // Both status fields take the incoming deliveryStatus, so they stay
                            // equal after a sync.
                            updatedBatch = updatedBatch.copy(
                                status = batch.deliveryStatus,
                                deliveryStatus = batch.deliveryStatus
                            )
                            hasChanges = true
                        }

                        // actualDeliveryTime is filled only once. A later, different incoming
                        // value does not overwrite it.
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

                // Totals are overwritten per item id. When two orders share an item id, the later
                // order in the list wins.
                for ((itemId, quantity) in buildEffectiveTotalQuantityMap(order)) {
                    totalOrderQuantities[itemId] = quantity
                }
            }

            // A batch is dropped when no non-deleted order in this call listed it, or when its id
            // is in deletedBatchIds. Its proofs are removed by batchId. An empty orders list
            // therefore clears every batch.
            val obsoleteBatchIds = deliveryBatches.keys.filter { it !in activeBatchIds || it in deletedBatchIds }
            obsoleteBatchIds.forEach { batchId ->
                deliveryBatches.remove(batchId)
                deliveryProofs.removeIf { it.batchId == batchId }
                Log.d("DeliveryRepository", "★★★ 清理已删除的批次: $batchId")
            }
            val deletedCount = obsoleteBatchIds.size

            if (addedCount > 0 || updatedCount > 0 || deletedCount > 0) {
                recalculateAllocatedQuantities()

                // Delivered totals are rebuilt from scratch, and only after a change. Only
                // DELIVERED batches count, and each quantity goes through toInt before summing.
                // For example, two delivered batches holding 3 and 2 of the same item id give 5.
                deliveredQuantities.clear()
                deliveryBatches.values
                    .filter { it.id !in deletedBatchIds && it.deliveryStatus == DeliveryStatus.DELIVERED }
                    .forEach { batch ->
                        batch.items.forEach { item ->
                            deliveredQuantities[item.id] = (deliveredQuantities[item.id] ?: 0) + item.quantity.toInt()
                        }
                    }
            }

            // Data is persisted only when a batch was added, updated or removed.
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
        // Deleted ids are ignored so that a removed batch is never stored again.
        if (batch.id in deletedBatchIds) return
        deliveryBatches[batch.id] = batch
        // 如果有配送凭证，同步更新到凭证列表
        if (batch.deliveryProofs.isNotEmpty()) {
            // Proofs with matching ids are removed before adding, so the list holds one copy per
            // id.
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
        return try {
            // 1. 更新凭证列表中的URI
            val proofIndex = deliveryProofs.indexOfFirst { it.id == proofId }
            // Batches are searched only when the proof exists in the flat list. Otherwise this
            // returns false with nothing changed.
            if (proofIndex != -1) {
                val oldProof = deliveryProofs[proofIndex]
                // The type is kept unless it is null or empty, in which case the default label is
                // used.
                val updatedProof = oldProof.copy(uri = newUri, type = oldProof.type?.ifEmpty { null } ?: "配送凭证")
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
