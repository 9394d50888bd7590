package com.caldaria.merchant.data.model

import android.util.Log
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.SimpleStockManager
import com.caldaria.merchant.data.repository.StockRepository

/**
 * 订单数据仓库（单例）
 */
object OrderRepository {

    private const val TAG = "OrderRepository"

    /**
     * 获取待配送预留占用（按商品聚合）
     * 以订单批次和库存记录为准
     */
    fun getPendingReservationByProduct(): Map<String, Int> {
        val reservedByProduct = mutableMapOf<String, Int>()
        getAllOrders().forEach { order ->
            buildPendingOrderReservationImpactMap(order).forEach { (productId, reserved) ->
                reservedByProduct[productId] = (reservedByProduct[productId] ?: 0) + reserved
            }
        }
        // Products whose net reservation is zero or negative are omitted from the map.
        return reservedByProduct.filter { (_, reserved) -> reserved > 0 }
    }

    /**
     * 按商品聚合订单真实库存口径：
     * - totalOrderedQuantity：当前订单商品总下单量（需要扣减库存的部分）
     * - deliveredQuantity：已完成发货进度
     * - pendingFulfillmentQuantity：当前真实订单-待配货数量（未完成发货剩余部分）
     */
    fun getProductOrderStockSummaries(): Map<String, ProductOrderStockSummary> {
        data class MutableSummary(
            var productName: String,
            var unit: String,
            var totalOrderedQuantity: Double = 0.0,
            var deliveredQuantity: Double = 0.0
        )

        val summaries = mutableMapOf<String, MutableSummary>()

        fun mergeOrderedQuantity(productId: String?, productName: String, unit: String, quantity: Double) {
            /**
             * Quantities that are zero or negative, and items whose product cannot be resolved,
             * add nothing.
             */
            if (productId.isNullOrBlank() || quantity <= 0) return
            val summary = summaries.getOrPut(productId) {
                MutableSummary(productName = productName, unit = unit)
            }
            /**
             * The first non-blank name and unit seen for a product are kept.
             */
            if (summary.productName.isBlank()) summary.productName = productName
            if (summary.unit.isBlank()) summary.unit = unit
            summary.totalOrderedQuantity += quantity
        }

        fun mergeDeliveredQuantity(productId: String?, productName: String, unit: String, quantity: Double) {
            if (productId.isNullOrBlank() || quantity <= 0) return
            val summary = summaries.getOrPut(productId) {
                MutableSummary(productName = productName, unit = unit)
            }
            if (summary.productName.isBlank()) summary.productName = productName
            if (summary.unit.isBlank()) summary.unit = unit
            summary.deliveredQuantity += quantity
        }

        getAllOrders().forEach { order ->
            order.items.forEach { item ->
                if (item.isTemporaryNonStock || item.productId.startsWith("receipt-temp:") || item.quantity <= 0) return@forEach
                // Falls back to resolving by order item when the stored id is blank or no longer
                // exists in ProductRepository.
                val productId = item.productId.takeIf { it.isNotBlank() && ProductRepository.getProductById(it) != null }
                    ?: resolveOrderMutationProductId(order, item.id, item.productName, item.unit)
                mergeOrderedQuantity(productId, item.productName, item.unit, item.quantity)
            }

            order.restockRecords.forEach { record ->
                record.items.forEach { item ->
                    if (item.quantity <= 0) return@forEach
                    val productId = resolveOrderMutationProductId(order, item.orderItemId, item.productName, item.unit)
                    mergeOrderedQuantity(productId, item.productName, item.unit, item.quantity)
                }
            }

            order.returnRecords.forEach { record ->
                record.items.forEach { item ->
                    if (item.quantity <= 0) return@forEach
                    val productId = resolveOrderMutationProductId(order, item.orderItemId, item.productName, item.unit)
                    if (!productId.isNullOrBlank()) {
                        // Returns only reduce products already in the summary, which carries
                        // totals from earlier orders too. A return for a product not yet seen is
                        // ignored, so items and restocks must be merged before returns.
                        summaries[productId]?.let { summary ->
                            summary.totalOrderedQuantity -= item.quantity
                        }
                    }
                }
            }

            order.deliveryBatches
                .filter { it.deliveryStatus == DeliveryStatus.DELIVERED }
                .forEach { batch ->
                    batch.items.forEach { item ->
                        if (item.isTemporaryNonStock || item.productId.startsWith("receipt-temp:")) return@forEach
                        val matchedOrderItem = order.items.firstOrNull { it.id == item.id }
                        // The temporary flag is checked on the matching order item too, since the
                        // batch item alone may not carry it.
                        if (matchedOrderItem?.isTemporaryNonStock == true || item.quantity <= 0) return@forEach
                        val productId = item.productId.takeIf { !it.isNullOrBlank() && ProductRepository.getProductById(it) != null }
                            ?: resolveOrderMutationProductId(order, item.id, item.productName, item.unit)
                        mergeDeliveredQuantity(productId, item.productName, item.unit, item.quantity)
                    }
                }
        }

        return summaries.mapNotNull { (productId, summary) ->
            val orderedQuantity = summary.totalOrderedQuantity.coerceAtLeast(0.0)
            val deliveredQuantity = summary.deliveredQuantity.coerceAtLeast(0.0)
            val pendingQuantity = (orderedQuantity - deliveredQuantity).coerceAtLeast(0.0)
            // After coercion pending never exceeds ordered, so only a product whose ordered
            // quantity nets to zero or below is dropped, even if deliveries were recorded for it.
            if (orderedQuantity <= 0.0 && pendingQuantity <= 0.0) return@mapNotNull null

            val product = ProductRepository.getProductById(productId)
            productId to ProductOrderStockSummary(
                productId = productId,
                productName = product?.name ?: summary.productName,
                unit = product?.unit ?: summary.unit,
                totalOrderedQuantity = orderedQuantity,
                deliveredQuantity = deliveredQuantity,
                pendingFulfillmentQuantity = pendingQuantity
            )
        }.toMap()
    }

    /**
     * 修正历史订单库存关联与扣减差异
     * 1. 重新计算商品订单库存(effectiveOrderStock=stock-待配送预留)
     * 2. 仅修复数值偏差
     */
    fun reconcileHistoricalOrderInventory(syncToCloud: Boolean = true): Int {
        val products = ProductRepository.getAllProducts()
        // With no products nothing can change, so the reservation scan is skipped.
        if (products.isEmpty()) return 0

        val reservedByProduct = getPendingReservationByProduct()
        val touchedProductIds = mutableSetOf<String>()

        products.forEach { product ->
            val oldActual = product.stock
            val oldReservation = reservedByProduct[product.id] ?: 0
            // For example, stock 10 with 3 reserved for pending delivery gives an order stock of
            // 7.
            val newEffective = oldActual - oldReservation

            val oldEffective = product.effectiveOrderStock

            // Products are written only when the value changes. Each update skips its own cloud
            // sync so touched products can be synced together afterwards.
            if (oldEffective != newEffective) {
                val now = System.currentTimeMillis()
                val updatedProduct = product.copy(orderStock = newEffective, updatedAt = now, lastModified = now)
                ProductRepository.updateProduct(updatedProduct, syncToCloud = false)
                touchedProductIds.add(product.id)
                Log.i(
                    TAG,
                    "\u2605\u2605\u2605 \u5386\u53f2\u8ba2\u5355\u5e93\u5b58\u5173\u8054\u4fee\u6b63: ${product.name}, \u5b9e\u9645\u5e93\u5b58=${product.stock}, " +
                        "\u65e7\u5f00\u5355\u5e93\u5b58=${product.effectiveOrderStock}, \u65b0\u5f00\u5355\u5e93\u5b58=$newEffective, " +
                        "\u5f85\u914d\u9001\u5360\u7528=${reservedByProduct[product.id] ?: 0}"
                )
            }
        }

        if (syncToCloud) {
            syncProductsToCloud(touchedProductIds)
        }

        // The count is the number of products whose order stock was rewritten.
        return touchedProductIds.size
    }

    private fun buildOrderInventoryMutationLabel(previousOrder: Order, updatedOrder: Order): String {
        val labels = mutableListOf<String>()
        if (previousOrder.returnRecords != updatedOrder.returnRecords) labels += "退货"
        if (previousOrder.deliveryBatches != updatedOrder.deliveryBatches) labels += "配送批次"
        if (previousOrder.restockRecords != updatedOrder.restockRecords) labels += "加购"
        if (previousOrder.items != updatedOrder.items) labels += "订单商品"
        // When no tracked field differs, a generic edit label is used.
        return if (labels.isEmpty()) "订单编辑" else labels.joinToString("、")
    }

    /**
     * 订单编辑后的库存修正
     * 1. 计算商品订单库存差异
     * 2. 差额修正值计入库存
     * 3. 修正订单库存关联
     */
    private fun reconcileInventoryForUpdatedOrder(
        previousOrder: Order,
        updatedOrder: Order
    ): Set<String> {
        val oldImpact = buildOrderStockImpactMap(previousOrder)
        val newImpact = buildOrderStockImpactMap(updatedOrder)

        val deltaAdjustments = (oldImpact.keys + newImpact.keys)
            .mapNotNull { productId -> // 遍历差异
                val delta = (oldImpact[productId] ?: 0) - (newImpact[productId] ?: 0)
                if (delta != 0) productId to delta else null
            }

        // If nothing differs, no stock adjustment or log entry is made.
        if (deltaAdjustments.isEmpty()) return emptySet()

        val reason = "订单变更库存修正(${buildOrderInventoryMutationLabel(previousOrder, updatedOrder)}) - 订单${updatedOrder.orderNumber.ifBlank { updatedOrder.id }}"
        val adjusted = SimpleStockManager.batchAdjustStock(
            adjustments = deltaAdjustments,
            reason = reason,
            orderId = updatedOrder.id,
            orderNumber = updatedOrder.orderNumber
        )

        if (adjusted) {
            Log.i(
                TAG,
                "\u2605\u2605\u2605 \u8ba2\u5355\u5e93\u5b58\u5dee\u5f02\u4fee\u6b63\u5b8c\u6210: orderId=${updatedOrder.id}, adjustments=${deltaAdjustments.joinToString()}"
            )
        } else {
            Log.e(
                TAG,
                "\u2605\u2605\u2605 \u8ba2\u5355\u5e93\u5b58\u5dee\u5f02\u4fee\u6b63\u5b58\u5728\u5931\u8d25\u9879: orderId=${updatedOrder.id}, adjustments=${deltaAdjustments.joinToString()}"
            )
        }

        // Every product in the adjustment list is returned, whether or not batchAdjustStock
        // reported success.
        return deltaAdjustments.map { it.first }.toSet()
    }

    private fun buildPendingOrderReservationImpactMap(order: Order): Map<String, Int> {
        val baseImpact = buildOrderReservationImpactMap(order).toMutableMap()
        val activeBatches = DeliveryRepository.activeBatchesForOrder(order)
        val activeBatchIds = activeBatches.map { it.id }.toSet()
        val deliveredDeductionByProduct = activeBatches
            .filter { it.deliveryStatus == DeliveryStatus.DELIVERED }
            .flatMap { batch -> batch.items }
            .fold(mutableMapOf<String, Int>()) { acc, item ->
                val productId = item.productId?.takeIf { it.isNotBlank() }
                    ?: resolveOrderMutationProductId(order, item.id, item.productName, item.unit)
                // Quantities are truncated to whole units, so 2.7 counts as 2 and anything below 1
                // is skipped.
                val quantity = item.quantity.toInt()
                if (!productId.isNullOrBlank() && quantity > 0) {
                    acc[productId] = (acc[productId] ?: 0) + quantity
                }
                acc
            }
        val outboundRecords = StockRepository.getRecordsLinkedToOrder(
            orderId = order.id,
            orderNumber = order.orderNumber,
            allowedBatchIds = activeBatchIds
        ).filter { record ->
            val relatedBatchId = record.relatedBatchId
            // Only records tied to an active batch of this order, with a reason mentioning
            // delivery (配送) or pickup (自提), count as outbound.
            relatedBatchId != null &&
                relatedBatchId.isNotBlank() &&
                relatedBatchId in activeBatchIds &&
                (
                    record.reason.orEmpty().contains("配送") ||
                        record.reason.orEmpty().contains("自提")
                    )
        }.groupBy { it.productId }
            .mapValues { (_, records) ->
                (-records.sumOf { record -> normalizedStockDelta(record) }).coerceAtLeast(0)
            }

        return buildPendingReservationDeltas(
            baseImpact = baseImpact,
            deliveredDeductionByProduct = deliveredDeductionByProduct,
            outboundByProduct = outboundRecords
        )
    }

}
