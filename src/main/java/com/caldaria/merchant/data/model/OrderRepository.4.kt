package com.caldaria.merchant.data.model

import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.ProductRepository
import kotlinx.coroutines.launch

object OrderRepository {

    private fun applyOrderStockAdjustments(adjustments: List<Pair<String, Int>>, reason: String): Set<String> {
        if (adjustments.isEmpty()) return emptySet()
        val affectedProductIds = linkedSetOf<String>()

        adjustments.forEach { (productId, delta) ->
            if (delta == 0) return@forEach
            // Unknown products are skipped and left out of the returned set, so they are never
            // synced.
            val product = ProductRepository.getProductById(productId) ?: return@forEach
            val now = System.currentTimeMillis()
            val updated = product.copy(
                updatedAt = now,
                orderStock = getEffectiveOrderStock(product) + delta,
                lastOperationTime = now
            )
            ProductRepository.updateProduct(updated)
            affectedProductIds.add(productId)
            Log.i("OrderRepository", "★★★ 开单库存修正: ${product.name}, delta=${delta}, 新开单库存=${updated.orderStock}, 原因=$reason")
        }

        return affectedProductIds
    }

    private fun reconcileOrderReservationForUpdatedOrder(
        previousOrder: Order,
        updatedOrder: Order
    ): Set<String> {
        val previousImpactMap = buildPendingOrderReservationImpactMap(previousOrder)
        val newImpactMap = buildPendingOrderReservationImpactMap(updatedOrder)
        // Union of both key sets, so products dropped from or added to the order are reconciled
        // too; a missing side counts as 0.
        val changedKeys = previousImpactMap.keys + newImpactMap.keys
        val adjustments = changedKeys.mapNotNull { productId ->
            val oldQty = previousImpactMap[productId] ?: 0
            val newQty = newImpactMap[productId] ?: 0
            // Positive delta gives reserved stock back: old qty 5, new qty 3 gives delta 2, so
            // orderStock rises by 2.
            val delta = oldQty - newQty
            if (delta != 0) productId to delta else null
        }

        return applyOrderStockAdjustments(
            adjustments = adjustments,
            reason = "编辑订单预占库存修正 - 订单${updatedOrder.orderNumber.ifBlank { updatedOrder.id }}"
        )
    }

    private fun syncProductsToCloud(productIds: Set<String>) {
        if (productIds.isEmpty()) return
        kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            // Re-reads each product when the coroutine runs, so the latest stored state is sent.
            productIds.forEach { productId ->
                ProductRepository.getProductById(productId)?.let { latestProduct ->
                    ProductRepository.syncProductToCloud(latestProduct)
                }
            }
        }
    }
    
    private val _orders = mutableListOf<Order>()
    
    // 更新订单；adjustInventory=true 时联动开单库存
    fun updateOrder(order: Order, syncToCloud: Boolean = true, adjustInventory: Boolean = true, recordOperations: Boolean = true) {
        // shopId/userId 为空时回退为当前店铺/用户
        val effectiveShopId = MerchantApplication.getCurrentShopId()
        val effectiveUserId = MerchantApplication.getCurrentUserId()
        var oldOrder: Order? = null
        val safeOrder: Order

        synchronized(_orders) {
            val index = _orders.indexOfFirst { it.id == order.id }
            oldOrder = _orders.getOrNull(index)
            safeOrder = order.copy(
                updateTime = System.currentTimeMillis(),
                shopId = order.shopId.takeIf { !it.isNullOrBlank() } ?: effectiveShopId,
                userId = order.userId.takeIf { !it.isNullOrBlank() } ?: effectiveUserId
            ).let { normalizedOrder ->
                val finalOrder = normalizedOrder.withNormalizedPayments()
                // Without a recorded change, the old order's logs are merged into the incoming
                // ones so earlier history is kept.
                if (recordOperations) {
                    OrderOperationLogbook.recordLocalChange(oldOrder, finalOrder)
                } else {
                    finalOrder.copy(
                        operationLogs = OrderOperationLogbook.merge(
                            oldOrder?.operationLogs.orEmpty(),
                            finalOrder.operationLogs
                        )
                    )
                }
            }
            if (index != -1) {
                _orders[index] = safeOrder
            } else {
                println("OrderRepository: 订单 ${order.orderNumber} 不在内存中，执行添加操作")
                _orders.add(safeOrder)
                // Keeps the list newest-first by createTime after an append.
                if (_orders.size > 1) _orders.sortByDescending { it.createTime }
            }
        }

        // A linked set dedupes products touched by both reconciliations, so each syncs once.
        val affectedProductIds = linkedSetOf<String>()

        if (adjustInventory && !safeOrder.isDeleted) {
            val oldOrderSnapshot = oldOrder

            when {
                // A previously deleted order gets no stock change when updated; a new order
                // reserves its quantities as negative deltas.
                oldOrderSnapshot != null && !oldOrderSnapshot.isDeleted -> {
                    affectedProductIds += reconcileInventoryForUpdatedOrder(oldOrderSnapshot, safeOrder)
                    affectedProductIds += reconcileOrderReservationForUpdatedOrder(oldOrderSnapshot, safeOrder)
                }
                oldOrderSnapshot == null -> {
                    // 新增订单：预占开单库存
                    affectedProductIds += applyOrderStockAdjustments(
                        adjustments = buildOrderReservationImpactMap(safeOrder).map { (productId, qty) ->
                            productId to -qty
                        },
                        reason = "新增订单预占库存 - 订单${safeOrder.orderNumber.ifBlank { safeOrder.id }}"
                    )
                }
            }
        }

        // 未删除的订单同步配送单运行时状态
        if (!safeOrder.isDeleted) {
            DeliveryRepository.syncRuntimeStateForOrder(safeOrder, oldOrder)
        }

        saveData()
        
        if (syncToCloud) {
            Log.d("OrderRepository", "★★★ 准备同步订单到云端: ${safeOrder.orderNumber}, 批次数: ${safeOrder.deliveryBatches.size}")
            kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                OrderRepositorySync.updateOrderSync(safeOrder)
            }
            Log.d("OrderRepository", "★★★ 协程启动命令已发出")
        }

        syncProductsToCloud(affectedProductIds)
    }
    
    // 原子化更新订单的配送批次（Atomic batch update for order)
    fun updateOrderBatches(orderId: String, batches: List<DeliveryBatch>) {
        val order = getOrderById(orderId) ?: return
        println("OrderRepository: 已原子化更新订单 ${order.orderNumber} 的批次，数量: ${batches.size}")
        // 使用全新更新批次的操作
        updateOrder(order.copy(deliveryBatches = batches), syncToCloud = false)
    }
    
    /**
     * 仅用于从云端同步时更新本地缓存，不会触发云端同步
     */
    fun updateOrderFromSync(order: Order) {
        // Stores the order as given, with no timestamp, shop/user fallback, log merge or stock
        // change.
        val index = _orders.indexOfFirst { it.id == order.id }
        if (index != -1) {
            _orders[index] = order
        } else {
            _orders.add(order)
        }
        saveData()
    }

}
