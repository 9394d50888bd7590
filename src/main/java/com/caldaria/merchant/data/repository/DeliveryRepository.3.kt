package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.OrderDeliveryProgress
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OrderStatus
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object DeliveryRepository {
    private val deliveryBatches = ConcurrentHashMap<String, DeliveryBatch>()
    private val deliveryProofs = mutableListOf<DeliveryProof>()
    @Volatile
    private var lastStatusUpdateMessage: String = ""
    private val deliveredQuantities = ConcurrentHashMap<String, Int>()
    private val totalOrderQuantities = ConcurrentHashMap<String, Int>()
    /**
     * IDs of deleted batches; addDeliveryBatch refuses these, so a later save or sync cannot bring
     * a deleted batch back.
     */
    private val deletedBatchIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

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
        val existingBatch = deliveryBatches[batch.id]
        val order = OrderRepository.getOrderById(batch.orderId)
        // 仓库和订单中都还没有该批次，即新建批次
        val isNewBatch = existingBatch == null &&
            order?.deliveryBatches?.none { it.id == batch.id } == true
        // A batch counts as new only if it is in neither this map nor the order's list. When the
        // order is missing, isNewBatch is false and no remaining-quantity check runs. Cancelled
        // batches are never checked against the remaining quantity.
        if (isNewBatch &&
            batch.deliveryStatus != DeliveryStatus.CANCELLED &&
            order != null &&
            OrderDeliveryProgress.exceedsRemaining(order, batch.items)) {
            android.util.Log.e("DeliveryRepository", "拒绝创建超出剩余可配送数量的批次: order=${order.orderNumber}, batch=${batch.id}")
            lastStatusUpdateMessage = "该订单已完成配送，无法再创建配送批次"
            return
        }
        println("DeliveryRepository.addDeliveryBatch: 批次ID=${batch.id}, 备注='${batch.remarks}', 凭证数=${batch.deliveryProofs.size}, syncToCloud=$syncToCloud")
        deliveryBatches[batch.id] = batch
        // Proofs for this batch are replaced, not appended, so saving the same batch again never
        // duplicates them. A batch with an empty proof list clears its old proofs.
        deliveryProofs.removeIf { it.batchId == batch.id }
        if (batch.deliveryProofs.isNotEmpty()) {
            deliveryProofs.addAll(batch.deliveryProofs)
            println("DeliveryRepository.addDeliveryBatch: 已同步 ${batch.deliveryProofs.size} 个凭证到全局列表")
        } else {
            println("DeliveryRepository.addDeliveryBatch: 凭证列表已清空")
        }
        // updateDeliveryStatus passes skipDeliveredUpdate = true because it has already counted
        // the delivered quantities, and counting them here again would double them.
        if (batch.deliveryStatus == DeliveryStatus.DELIVERED && !skipDeliveredUpdate) {
            updateDeliveredQuantitiesForBatch(batch)
        }
        // Write the batch back into order.deliveryBatches.
        try {
            // The batch replaces its entry in the order's list by ID, or is appended. A failure
            // here is only logged, and saveData still runs.
            val ord = OrderRepository.getOrderById(batch.orderId)
            if (ord != null) {
                val existing = ord.deliveryBatches.toMutableList()
                val idx = existing.indexOfFirst { it.id == batch.id }
                if (idx != -1) existing[idx] = batch else existing.add(batch)
                OrderRepository.updateOrder(
                    ord.copy(deliveryBatches = existing),
                    syncToCloud = syncToCloud,
                    rebuildInventoryFromBatches = adjustOrderInventory
                )
                println("DeliveryRepository.addDeliveryBatch: 已成功同步批次到订单 ${ord.orderNumber}")
            }
        } catch (e: Exception) {
            android.util.Log.e("DeliveryRepository", "同步到订单失败", e)
        }
        saveData()
    }

    fun updateDeliveryStatus(batchId: String, status: DeliveryStatus): Boolean {
        // When ApiConfig is configured, the local stock ledger must not change status, so the call
        // fails before any state is touched.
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
            // Each order line's effective total is base + restocked - returned, floored at 0. Each
            // sum is truncated by toInt, so base 10, restocks 1.5 + 1.0 (2.5 -> 2) and returns 3
            // give 9.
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
            !createOutboundForBatch(batch, order, batch.deliveryPerson)
        ) {
            android.util.Log.e("DeliveryRepository", "★★★ 配送出库失败，取消写入 DELIVERED 状态: batch=${batch.id}")
            return false
        }

        // 之前未配送后当前状态为配送：累加数量
        if (oldStatus != DeliveryStatus.DELIVERED && status == DeliveryStatus.DELIVERED) {
            // 先以其他已配送批次的数量为基线
            for (item in batch.items) {
                // Delivered counts are keyed by the order item ID, the same key the filter below
                // matches on.
                val productId = item.id
                val otherDeliveredQty = deliveryBatches.values
                    .filter { it.id != batch.id && it.deliveryStatus == DeliveryStatus.DELIVERED }
                    .sumOf { b ->
                        b.items.filter { it.id == item.id }.sumOf { it.quantity.toInt() }
                    }
                deliveredQuantities[productId] = otherDeliveredQty
                android.util.Log.d("DeliveryRepository", "★★★ 重置已配送数量: ${item.productName} -> $otherDeliveredQty (其他批次)")
            }
            val deliveredQuantityUpdated = updateDeliveredQuantitiesForBatch(batch)
            if (!deliveredQuantityUpdated) {
                android.util.Log.e("DeliveryRepository", "★★★ updateDeliveredQuantitiesForBatch 失败! batch=${batch.id}")
                return false
            }
            try {
                val order = OrderRepository.getOrderById(batch.orderId)
                if (order != null) {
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
                    // Restock lines with no matching order item are checked by their orderItemId.
                    // A total of 0 never blocks completion.
                    for ((restockItemId, _) in extraRestockItems) {
                        val totalQty = totalOrderQuantities[restockItemId] ?: 0
                        if (totalQty > 0 && totalQty > getDeliveredQuantityForOrderItem(restockItemId)) {
                            allDelivered = false
                        }
                    }
                    val newStatus = if (allDelivered) OrderStatus.COMPLETED else order.status
                    val updatedOrder = order.copy(deliveryBatches = newBatches, status = newStatus)
                    // Order inventory is not rebuilt here. The addDeliveryBatch call below writes
                    // the batch back to the order again.
                    OrderRepository.updateOrder(updatedOrder, syncToCloud = false, rebuildInventoryFromBatches = false)
                    // 重算占用数量
                    recalculateAllocatedQuantities()
                    println("DeliveryRepository: 状态更新成功并已同步到订单，重算占用数量")
                }
            } catch (e: Exception) {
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
            if (!rolledBack) {
                android.util.Log.e("DeliveryRepository", "★★★ 配送库存回滚失败，保留 DELIVERED 状态: batch=${batch.id}")
                return false
            }
            if (!rollbackDeliveredQuantities(batch)) {
                return false
            }
        }

        // This copy is written last and replaces the one stored in the order above. Redelivery
        // keeps an existing actualDeliveryTime; leaving DELIVERED clears it.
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

        addDeliveryBatch(
            updatedBatch,
            syncToCloud = false,
            skipDeliveredUpdate = true,
            adjustOrderInventory = oldStatus != DeliveryStatus.DELIVERED || status == DeliveryStatus.DELIVERED
        ) // 覆盖为最新状态

        if (oldStatus == DeliveryStatus.DELIVERED && status != DeliveryStatus.DELIVERED) {
            OrderRepository.reconcileHistoricalOrderInventory(showRebuildLog = false)
        }

        saveData()

        // 触发云端同步
        try {
            val order = OrderRepository.getOrderById(batch.orderId)
            if (order != null && ApiConfig.isConfigured()) {
                android.util.Log.d("DeliveryRepository", "★★★ 状态更新完成，触发云端同步: orderId=${batch.orderId}")
                // Cloud sync runs in the background and is not awaited; this method returns true
                // whatever it does.
                GlobalScope.launch(Dispatchers.IO) {
                    syncOrderToCloud(order)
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
                // The task status sync is also not awaited, so its failure cannot change the
                // return value.
                GlobalScope.launch(Dispatchers.IO) {
                    syncTaskStatus(taskId)
                }
            }
        }
        return true
    }

}
