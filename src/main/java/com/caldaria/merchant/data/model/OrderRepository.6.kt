package com.caldaria.merchant.data.model

import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.SimpleStockManager
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.data.repository.erp.ErpIntegration
import com.caldaria.merchant.utils.SharedPrefsHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object OrderRepository {
    private val _orders = mutableListOf<Order>()
    
    // 数据版本号：订单数据变更时更新为当前时间
    private val _dataVersion = MutableStateFlow(System.currentTimeMillis())

    /**
     * Returns the item's productId when set. Otherwise an id starting with "extra_" yields the
     * text after its last underscore, so "extra_7_p42" gives "p42". Returns null when neither
     * applies or that suffix is blank.
     */
    private fun resolveReturnProductId(order: Order, orderItemId: String): String? {
        val node = order.items.firstOrNull { it.id == orderItemId }
        if (node != null && !node.productId.isNullOrBlank()) {
            return node.productId
        }
        if (orderItemId.startsWith("extra_")) {
            val derivedProductId = orderItemId.substringAfterLast('_')
            if (derivedProductId.isNotBlank() && derivedProductId != orderItemId) {
                return derivedProductId
            }
        }
        return null
    }

    fun deleteOrder(id: String): Boolean {
        synchronized(_orders) {
            val index = _orders.indexOfFirst { it.id == id }
            if (index >= 0) {
                val order = _orders[index]
                android.util.Log.i("OrderRepository", "========== 开始软删除订单 ==========")
                android.util.Log.i("OrderRepository", "订单ID: ${order.id}, 订单号: ${order.orderNumber}")

                // 【步骤1】获取订单的配送批次，并查询所有关联库存变动
                val resolvedDeliveryBatches = DeliveryRepository.getDeliveryBatchesByOrderId(order.id)
                // Batches from DeliveryRepository take precedence over those stored on the order.
                // They are removed in step 6, so they must be captured here first.
                val orderForRollback = if (resolvedDeliveryBatches.isNotEmpty()) {
                    order.copy(deliveryBatches = resolvedDeliveryBatches)
                } else {
                    order
                }
                val associatedBatchIds = orderForRollback.deliveryBatches.map { it.id }.toSet()
                
                val linkedRecords = StockRepository.getRecordsLinkedToOrder(
                    orderId = order.id,
                    orderNumber = order.orderNumber,
                    deliveryBatchIds = associatedBatchIds
                )
                
                // 取同店铺或未标明店铺的库存记录
                val currentProductRecords = StockRepository.getAllRecordsUnfiltered()
                    .filter { record ->
                        // 只要同属一个店铺就允许处理，不限制创建人
                        val sameShopId = order.shopId
                            .takeIf { !it.isNullOrBlank() }
                            ?.let { oid -> record.shopId.isNullOrBlank() || record.shopId == oid }
                            ?: true
                        // A blank order shopId keeps every record. Otherwise records with a blank
                        // shopId pass too.
                        sameShopId
                    }

                // The impact and snapshot maps are read before any stock or record is changed, so
                // the rollback plans reflect the state before deletion.
                val orderStockImpactMap = buildOrderStockImpactMap(orderForRollback)
                val productSnapshotMap = com.caldaria.merchant.data.repository.ProductRepository
                    .getAllProducts()
                    .associate { item -> item.id to item.stock }
                val impactedProductIds = (
                    linkedRecords.map { item -> item.productId }
                    + orderStockImpactMap.keys
                ).toSet()
                // 关联商品在当前商品列表中找不到时阻止删除
                val missingSkuProductIds = impactedProductIds.filter { productId ->
                    !productSnapshotMap.containsKey(productId)
                }
                // This check runs before any side effect, so a blocked deletion leaves ERP bills,
                // stock, batches and the order itself unchanged.
                if (missingSkuProductIds.isNotEmpty()) {
                    android.util.Log.e(
                        "OrderRepository",
                        "订单删除已阻止：库存关联商品无法解析，orderId=${order.id}, productIds=$missingSkuProductIds"
                    )
                    return false
                }

                // 【步骤2】生成各商品的库存回滚计划
                val rollbackPlans = buildOrderInventoryRollbackPlans(
                    linkedRecords = linkedRecords,
                    currentProductRecords = currentProductRecords,
                    orderStockImpactMap = orderStockImpactMap,
                    productSnapshotMap = productSnapshotMap
                )
                
                // ═══ ERP 单据自动回滚（订单软删除时联动作废出库单） ═══
                try {
                    // ERP cancellation is best effort: a zero count or an exception only logs, and
                    // the deletion continues.
                    val cancelledCount = ErpIntegration
                        .cancelOutboundBillsForOrder(order.id, order.orderNumber)
                    if (cancelledCount > 0) {
                        android.util.Log.i("OrderRepository",
                            "★★★ ERP 自动回滚成功: orderId=${order.id}, 取消了 $cancelledCount 个出库单")
                    } else {
                        android.util.Log.w("OrderRepository",
                            "★★★ ERP 无需回滚: orderId=${order.id}（未找到关联出库单）")
                    }
                } catch (e: Exception) {
                    android.util.Log.e("OrderRepository",
                        "ERP 自动回滚异常", e)
                    // 异常不阻塞删除流程
                }
                
                // 【步骤3】清理该订单相关的旧的 StockOut 记录（防止残留）
                val cleanedStockOut = com.caldaria.merchant.data.repository.StockOutRepository
                    .deleteRecordsByOrderId(order.id, associatedBatchIds)
                android.util.Log.i("OrderRepository", "✅ 清理旧出库记录: ${cleanedStockOut}条")

                // 【步骤4】按回滚计划恢复商品库存
                val rolledBackProducts = SimpleStockManager.applyOrderDeletionRollback(
                    order = orderForRollback,
                    rollbackPlans = rollbackPlans
                )
                android.util.Log.i("OrderRepository", "✅ 回滚订单库存: ${rolledBackProducts}种商品")
                
                // 【步骤5】回滚该订单的退货入库（按净额合并处理）
                val netReturnedProducts = rollbackReturnInboundForDeletedOrder(order)
                android.util.Log.i("OrderRepository", "✅ 退货净额已合并处理: ${netReturnedProducts}条")
                
                // 【步骤6】清除配送批次
                DeliveryRepository.removeDeliveryBatchesByOrderId(order.id)
                android.util.Log.i("OrderRepository", "✅ 清理配送批次")

                // Products from both the rollback plans and the reservation release are synced to
                // the cloud together at the end.
                val syncedProductIds = mutableSetOf<String>()
                syncedProductIds += rollbackPlans.map { item -> item.productId }
                val reservationImpactMap = buildOrderReservationImpactMap(orderForRollback)
                syncedProductIds += applyOrderStockAdjustments(
                    reservationImpactMap.entries.map { it.key to it.value },
                    "删除订单回滚预占库存 - 订单${orderForRollback.orderNumber.ifBlank { orderForRollback.id }}"
                )

                // 【步骤7】软删除：标记 isDeleted = true，保留数据不物理删除
                val emptyBatches2 = emptyList<DeliveryBatch>()
                val order2 = order.copy(
                    isDeleted = true,
                    deletedAt = System.currentTimeMillis(),
                    deliveryBatches = emptyBatches2
                )
                // The order stays in the list, marked deleted and with its batches emptied. It is
                // saved before the background follow-up starts, so that work sees the committed
                // state.
                _orders[index] = order2
                markOrderAsDeleted(order.id)
                saveData()
                // 后台异步处理删除后的后续操作，不阻塞本地删除
                kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                    deleteOrderAfterCommit(order2)
                }
                syncProductsToCloud(syncedProductIds)
                android.util.Log.i("OrderRepository", "✅ 订单软删除完成")
                android.util.Log.i("OrderRepository", "========== 删除订单完成 ==========")
                return true
            } else {
                android.util.Log.w("OrderRepository", "⚠️ 订单不存在: $id")
                return false
            }
        }
    }

    fun updateOrderStatus(id: String, status: OrderStatus): Boolean {
        // An unknown id returns false and writes nothing.
        val order = getOrderById(id) ?: return false
        
        // 使用 copy() 保持其余字段不变
        val updatedOrder = order.copy(status = status)
        updateOrder(updatedOrder)
        return true
    }

    
    /**
     * 保存数据到存储
     */
    private fun saveData() {
        try {
            val app = com.caldaria.merchant.CaldaRiaApp.getInstance()
            if (app == null) {
                println("OrderRepository: ★★★ saveData 失败：Application为空")
                return
            }
            val allOrders = synchronized(_orders) { _orders.toList() }
            // If memory is empty but storage holds more than 10 characters, the save is refused so
            // an unloaded list cannot wipe stored orders. An empty list is written only when
            // storage is absent or that short.
            if (allOrders.isEmpty()) {
                val stored = app.getSharedPreferences("caldaria_merchant_prefs", android.content.Context.MODE_PRIVATE)
                    .getString("orders_data", null)
                if (stored != null && stored.length > 10) {
                    println("OrderRepository: 内存为空但磁盘有数据，拒绝保存以保护数据")
                    return
                }
            }
            SharedPrefsHelper.saveOrders(allOrders)
            // The version changes only when a save was issued. A refused or failed save leaves it
            // unchanged.
            _dataVersion.value = System.currentTimeMillis()
            println("OrderRepository: ★★★ 订单数据保存指令已发出，数量: ${allOrders.size}")
        } catch (e: Exception) {
            println("OrderRepository: ★★★ 保存订单数据失败: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * 清空所有订单数据
     */
    fun clearAllOrders() {
        println("OrderRepository: 清空所有订单数据")
        // This clears memory only; nothing is written to storage here.
        _orders.clear()
        _dataVersion.value = System.currentTimeMillis()
    }

    fun replaceOrdersForShop(shopId: String?, orders: List<Order>, reconcileInventory: Boolean = true) {
        synchronized(_orders) {
            // Sorting newest first before distinctBy keeps the latest-created copy of each id.
            val normalizedOrders = orders
                .map { order -> DeliveryRepository.stripDeletedBatches(order.withNormalizedPayments()) }
                .sortedByDescending { item -> item.createdAt }
                .distinctBy { item -> item.id }

            // A null or blank shopId replaces every order. Otherwise only that shop's orders are
            // replaced and the other shops' orders are kept.
            if (shopId.isNullOrBlank()) {
                _orders.clear()
                _orders.addAll(normalizedOrders)
            } else {
                val others = _orders.filter { order -> order.shopId != shopId }
                _orders.clear()
                _orders.addAll((others + normalizedOrders)
                    .sortedByDescending { item -> item.createdAt }
                    .distinctBy { item -> item.id })
            }
        }
        // This writes directly and skips saveData's empty-memory guard, so an empty result is
        // stored as well.
        SharedPrefsHelper.saveOrders(getAllOrdersUnfiltered())
        _dataVersion.value = System.currentTimeMillis()
        if (reconcileInventory) {
            val reconciledCount = reconcileHistoricalOrderInventory(syncToCloud = false)
            if (reconciledCount > 0) {
                android.util.Log.i(
                    "OrderRepository",
                    "★★★ 店铺订单替换后已重算 $reconciledCount 个商品的开单库存"
                )
            }
        }
    }

    fun clearOrdersForShop(shopId: String?): Int {
        val beforeCount = synchronized(_orders) { _orders.size }
        // Inventory is not reconciled when clearing. The return value is the number of orders
        // removed.
        replaceOrdersForShop(shopId, emptyList(), reconcileInventory = false)
        val afterCount = synchronized(_orders) { _orders.size }
        return beforeCount - afterCount
    }

    /**
     * 将订单加载到内存（已存在则替换）
     */
    fun loadToMemory(order: Order) {
        val sanitizedOrder = order.withNormalizedPayments()
        // The version is not bumped for each order; call notifyLoadComplete once after a batch.
        val idx = _orders.indexOfFirst { it.id == order.id }
        if (idx >= 0) {
            _orders[idx] = sanitizedOrder
        } else {
            _orders.add(sanitizedOrder)
        }
        println("OrderRepository: 加载订单到内存: ${order.orderNumber} (userId: ${order.userId})")
    }

    /**
     * 批量加载完成后触发数据版本号更新
     */
    fun notifyLoadComplete() {
        println("OrderRepository: 批量加载完成，订单总数: ${_orders.size}")
        _dataVersion.value = System.currentTimeMillis()
    }

    fun getOrdersByStatus(status: OrderStatus): List<Order> {
        return _orders.filter { it.status == status }
            .sortedByDescending { it.createdAt }
    }
    
}
