package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.buildBatchOutboundRollbackDeltas
import java.util.concurrent.ConcurrentHashMap

object DeliveryRepository {

    private const val TAG = "DeliveryRepository"

    // 配送批次按 ID 存储
    private val deliveryBatches = ConcurrentHashMap<String, DeliveryBatch>()
    private val deliveryProofs = mutableListOf<DeliveryProof>()
    private val deletedBatchIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val deletedBatchOrderIds = ConcurrentHashMap<String, String>()

    /**
     * 从订单中移除指定配送批次并执行业务回滚。
     */
    suspend fun removeDeliveryBatch(batchId: String, cleanupCloud: Boolean): DeliveryBatchRemovalResult {
        var doneMessage = "配送批次已删除"
        var batch = deliveryBatches[batchId]
        var order = batch?.orderId?.let { OrderRepository.getOrderById(it) }
            ?: OrderRepository.allOrdersUnfiltered.firstOrNull { candidateOrder ->
                candidateOrder.deliveryBatches.any { it.id == batchId }
            }
        // The batch is missing from the map but one of the orders still lists it, so take it from
        // that order.
        if (batch == null && order != null) {
            batch = order.deliveryBatches.find { it.id == batchId }
        }
        // The batch is found nowhere, yet it is still marked deleted and purged, so a repeated
        // removal reports success.
        if (batch == null) {
            markBatchDeleted(batchId, order?.id)
            purgeDeletedBatchesFromOrders()
            DeliveryRepository.saveData()
            return DeliveryBatchRemovalResult(true, doneMessage)
        }
        val targetOrder = order ?: OrderRepository.getOrderById(batch.orderId)
            ?: return DeliveryBatchRemovalResult(false, "订单不存在，无法删除配送批次")
        // Read before any rollback or sync, so the later pull follows the configuration at the
        // start of the removal.
        val wasOnline = ApiConfig.isConfigured()
        // 先回滚实际库存，失败时不删除批次
        val rollbackFailed = rollbackInventoryForRemovedBatch(batch, targetOrder)
        if (rollbackFailed != null) return rollbackFailed
        // 回滚成功后立即标记批次为已删除
        markBatchDeleted(batchId, targetOrder.id)
        if (batch.deliveryStatus == DeliveryStatus.DELIVERED) {
            rollbackDeliveredQuantities(batch)
        }
        val remainingBatches = withoutDeletedBatches(targetOrder.deliveryBatches.filterNot { it.id == batchId })
        val updatedOrder = targetOrder.copy(
            deliveryBatches = remainingBatches,
            status = recalculateOrderStatus(targetOrder, remainingBatches)
        )
        OrderRepository.updateOrder(updatedOrder, false, false)
        OrderRepository.reconcileHistoricalOrderInventory(syncStockRecords = false)
        DeliveryRepository.recalculateAllocatedQuantities()
        DeliveryRepository.saveData()
        if (cleanupCloud) {
            val cleanupResult = DeliveryTaskRepository().deleteTaskByBatchId(batchId)
            cleanupResult.exceptionOrNull()?.let {
                Log.w(TAG, "清理配送任务失败: ${it.message}")
            }
        }
        val syncResult = ApiSyncService.syncSingleOrder(updatedOrder, forceSyncDeleted = true, pushOrderLifecycle = true)
        // 在线时拉取云端数据并刷新仓库
        if (wasOnline) {
            ApiSyncService.pullAllData()
            WarehouseRepository.refresh()
        }
        // Purged again after the pull so no deleted batch comes back into an order.
        purgeDeletedBatchesFromOrders()
        OrderRepository.reconcileHistoricalOrderInventory(syncStockRecords = false)
        DeliveryRepository.saveData()
        // A failed sync does not undo the local deletion; only the message changes.
        if (!syncResult.success) {
            doneMessage = "批次已在本机删除，云端同步将自动重试"
        }
        return DeliveryBatchRemovalResult(true, doneMessage)
    }

    private suspend fun rollbackInventoryForRemovedBatch(batch: DeliveryBatch, order: Order): DeliveryBatchRemovalResult? {
        // Only delivered batches have stock to give back; other states skip the rollback.
        if (batch.deliveryStatus != DeliveryStatus.DELIVERED) return null
        val deductions = StockRepository.getRecordsLinkedToBatch(batch.id)
        // Linked stock records are preferred; otherwise the deltas are rebuilt from items, leaving
        // out temporary and receipt-temp products.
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
        // The offline rollback goes by batch ID and does not use the computed deltas.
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
        if (!atomicResult.success) {
            val failMessage = atomicResult.message.ifBlank { "实际库存回滚失败，未删除配送批次" }
            Log.e(TAG, "配送实际库存回滚失败，取消删除批次: batchId=${batch.id}")
            return DeliveryBatchRemovalResult(false, failMessage)
        }
        return null
    }

    private fun markBatchDeleted(batchId: String, orderId: String? = null) {
        // Blank IDs are never recorded.
        if (batchId.isBlank()) return
        deletedBatchIds.add(batchId)
        if (!orderId.isNullOrBlank()) {
            deletedBatchOrderIds[batchId] = orderId
        }
        deliveryBatches.remove(batchId)
        deliveryProofs.removeIf { it.batchId == batchId }
    }

    fun purgeDeletedBatchesFromOrders() {
        OrderRepository.allOrdersUnfiltered.forEach { order ->
            val visibleBatches = withoutDeletedBatches(order.deliveryBatches)
            // Only orders that actually lost a batch are rewritten.
            if (visibleBatches.size != order.deliveryBatches.size) {
                OrderRepository.updateOrder(
                    order.copy(deliveryBatches = visibleBatches),
                    false,
                    false,
                    false
                )
            }
        }
        // Clears map entries and proofs for every ID ever marked, not just this call's.
        deletedBatchIds.forEach { deletedBatchId ->
            deliveryBatches.remove(deletedBatchId)
            deliveryProofs.removeIf { it.batchId == deletedBatchId }
        }
    }
}
