package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import java.util.concurrent.ConcurrentHashMap

/**
 * 交货仓储类
 * 管理交货批次、交货凭证等数据
 */
object DeliveryRepository {

    private const val TAG = "DeliveryRepository"
    
    private val deliveryBatches = ConcurrentHashMap<String, DeliveryBatch>()
    private val deliveryProofs = mutableListOf<DeliveryProof>()
    
    // 订单项已交货的总数量（用于累计跟踪）
    private val deliveredQuantities = ConcurrentHashMap<String, Int>()
    
    // 订单项的总数量（用于检测数量变化）
    private val totalOrderQuantities = ConcurrentHashMap<String, Int>()
    
    // 订单项已分配的总数量
    private val allocatedQuantities = ConcurrentHashMap<String, Int>()

    /**
     * Rebuilds the cached batches, proofs and per-item quantities for one order from its current
     * state. Any exception is logged and swallowed, so callers never see a failure here.
     */
    fun syncRuntimeStateForOrder(order: Order, previousOrder: Order?) {
        try {
            // Batch ids come from both the previous and the new order, so a batch dropped from the
            // order is evicted too, not only the ones still present.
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
                    batch.deliveryProofs.forEach { proof ->
                        if (deliveryProofs.none { it.id == proof.id }) {
                            deliveryProofs.add(proof)
                        }
                    }
                }

            // Item ids from the previous order are included so items removed from the order lose
            // their stale totals, delivered and allocated counts.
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
            // Runs only after the total and delivered maps are refilled for the affected items.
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
        // An existing outbound record for this batch counts as success, so running this again
        // never decreases stock twice.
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
                decreaseItems.add(resolvedProductId to item.quantity.toInt())
                Log.i(TAG, "✓ 解析成功: ${item.productName} -> productId=$resolvedProductId, 数量=${item.quantity}")
            } else {
                unresolvedItems.add("${item.productName}(${item.id})")
                Log.e(TAG, "❌ 无法解析 productId: ${item.productName}")
            }
        }
        
        // 如果有无法解析的商品，返回失败
        if (unresolvedItems.isNotEmpty()) {
            Log.e(TAG, "❌ 批次 ${batch.id} 存在无法解析 productId 的商品: $unresolvedItems")
            return false
        }
        
        // With nothing to decrease, success only when every item is temporary. An empty batch
        // returns false.
        if (decreaseItems.isEmpty()) {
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
            remark = outboundRemark,
            orderId = batch.orderId,
            orderNumber = order?.orderNumber,
            deliveryBatchId = batch.id,
            operatedBy = "${batch.batchNumber}"
        )
        
        if (batchSuccess) {
            Log.i(TAG, "✅ 批次 ${batch.id} 配送出库成功")
        } else {
            Log.e(TAG, "❌ 批次 ${batch.id} 库存扣减失败")
            return false
        }
        
        Log.i(TAG, "========== 配送出库完成 ==========")
        return true
    }

    fun ensureBatchOutboundCoverage(batchId: String): Boolean {
        val batch = getDeliveryBatchById(batchId) ?: return false
        val order = OrderRepository.getOrderById(batch.orderId)
        return createOutboundForBatch(batch, order, batch.deliveryPerson)
    }

    suspend fun completeBatchWithAuthoritativeStock(
        batchId: String,
        isCustomerPickup: Boolean = false
    ): DeliveryCompletionResult {
        val batch = getDeliveryBatchById(batchId)
            ?: return DeliveryCompletionResult(false, "配送批次不存在")
        // An already delivered batch only re-syncs its order and does not send the status change
        // again.
        if (batch.deliveryStatus == DeliveryStatus.DELIVERED) {
            return syncCompletedBatchOrder(batch)
        }
        val order = OrderRepository.getOrderById(batch.orderId)
            ?: return DeliveryCompletionResult(false, "订单不存在，无法完成出库")

        // The order is sent with this batch in place of its stored copy, before the status change,
        // so a failure here leaves stock unchanged.
        val updatedOrder = order.copy(
            deliveryBatches = order.deliveryBatches.map { existingBatch ->
                if (existingBatch.id == batch.id) batch else existingBatch
            }
        )
        val orderSync = ApiSyncService.syncSingleOrder(updatedOrder, preserveServerStatus = true)
        if (!orderSync.success) {
            return DeliveryCompletionResult(false, "配送批次同步失败，库存未发生变化")
        }

        val statusSync = ApiSyncService.updateDeliveryBatchStatus(
            orderId = order.id,
            batchId = batch.id,
            newStatus = DeliveryStatus.DELIVERED,
            isCustomerPickup = isCustomerPickup
        )
        if (!statusSync.success) {
            return DeliveryCompletionResult(false, statusSync.message)
        }

        // Pulls server data so the local stock and orders match the completed batch.
        ApiSyncService.pullAllData()
        return DeliveryCompletionResult(true, "客户自提已完成，库房库存和订单已同步")
    }

    private suspend fun syncCompletedBatchOrder(batch: DeliveryBatch): DeliveryCompletionResult {
        val order = OrderRepository.getOrderById(batch.orderId)
            ?: return DeliveryCompletionResult(false, "自提已出库，但订单数据不存在")
        val orderSync = ApiSyncService.syncSingleOrder(order, preserveServerStatus = true)
        return if (orderSync.success) {
            DeliveryCompletionResult(true, "客户自提已完成，库存和订单已同步")
        } else {
            DeliveryCompletionResult(false, "自提已出库，订单批次同步失败，请保持网络后重试")
        }
    }

}
