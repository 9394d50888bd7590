/*
 * Keeps product stock counts and stock-change records in step, along two paths. The suspend
 * methods send each change to ApiSyncService.adjustStockAtomically with the stock the caller
 * expects, then write the returned product and record into ProductRepository and StockRepository.
 * The synchronized methods work only on the local product cache: they compute before and after
 * values, save the changed product with ProductRepository.updateProduct and append a StockRecord.
 * Order deletion has two entry points. rollbackStockForDeletedOrder derives net quantities from
 * the order itself and hands them to batchIncreaseStock. applyOrderDeletionRollback applies
 * precomputed plans and can be called again without effect.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductInventoryRollbackPlan
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.model.buildBatchOutboundRollbackDeltas
import com.caldaria.merchant.data.model.orderDeletionRollbackRecordId
import java.time.Instant
import java.util.UUID

/**
 * 简单库存管理器
 *
 * 核心职责：
 * 1. 维护商品当前库存
 * 2. 所有库存变更都记录到库存记录（用于历史追溯）
 *
 * 核心规则：
 * - 配送出库 = 库存扣减 + 记录
 * - 配送撤销 = 库存增加 + 记录
 * - 订单删除 = 按已配送减已退货的净数量增加库存 + 记录
 * - 手动调整 = 库存 ±变化 + 记录（在当前库存上叠加）
 */
object SimpleStockManager {
    private const val TAG = "SimpleStockManager"

    /**
     * Result of a single manual adjustment; product is set only on success and holds the updated
     * product the server returned.
     */
    data class ManualStockResult(
        val success: Boolean,
        val message: String,
        val product: Product? = null
    )

    /**
     * Outcome of a multi-product operation; message is either the fixed success text or the first
     * failure message met.
     */
    data class BatchStockResult(
        val success: Boolean,
        val message: String
    )

    /**
     * Sends one manual change to ApiSyncService.adjustStockAtomically, passing all quantity,
     * expected-stock and warehouse arguments through unchanged, and mirrors the result locally
     * only when the call succeeds. It does not retry on a stock mismatch, unlike the batch methods
     * below.
     */
    suspend fun adjustManualStockAtomically(
        productId: String,
        operationType: StockOperationType,
        quantity: Int? = null,
        targetQuantity: Int? = null,
        expectedStock: Int,
        warehouseId: String? = null,
        expectedWarehouseStock: Int? = null,
        confirmNegativeWarehouseStock: Boolean = false,
        reason: String,
        note: String? = null,
        voucherImages: List<String> = emptyList()
    ): ManualStockResult {
        /**
         * A fresh random operation id is made on every call, so calling this method twice submits
         * two separate operations rather than repeating one.
         */
        val requestId = java.util.UUID.randomUUID().toString()
        val result = ApiSyncService.adjustStockAtomically(
            operationId = requestId,
            productId = productId,
            operationType = operationType,
            quantity = quantity,
            targetQuantity = targetQuantity,
            expectedStock = expectedStock,
            warehouseId = warehouseId,
            expectedWarehouseStock = expectedWarehouseStock,
            confirmNegativeWarehouseStock = confirmNegativeWarehouseStock,
            operatedBy = MerchantApplication.getCurrentUserDisplayName(),
            reason = reason,
            note = note,
            voucherImages = voucherImages
        )
        val product = result.product
        val record = result.record
        /**
         * A response flagged as successful but missing its product or record is still treated as
         * failure, and then nothing is written to the local repositories.
         */
        if (!result.success || product == null || record == null) {
            return ManualStockResult(false, result.message)
        }

        /**
         * The local caches are touched only after a complete response arrives: the product
         * snapshot first, then its single stock record.
         */
        ProductRepository.updateProductFromSync(product)
        StockRepository.mergeRecords(listOf(record))
        return ManualStockResult(true, result.message, product)
    }

    suspend fun batchDecreaseStockAtomically(
        items: List<Pair<String, Int>>,
        reason: String,
        orderId: String?,
        orderNumber: String?,
        batchId: String?,
        batchNumber: String?
    ): BatchStockResult {
        // Entries for the same product are summed and non-positive totals dropped, so
        // [("p1",2),("p1",3),("p2",0)] becomes {p1=5}.
        val quantityByProduct = items
            .groupBy { it.first }
            .mapValues { (_, pairs) -> pairs.sumOf { it.second } }
            .filterValues { it > 0 }

        // An empty result counts as failure here, while the rollback method below treats the same
        // case as success.
        if (quantityByProduct.isEmpty()) {
            return BatchStockResult(false, "批次没有可出库商品")
        }

        // Products are sent one by one and the method returns at the first failure; products
        // handled before that keep the changes already applied to them.
        for ((productId, quantity) in quantityByProduct) {
            // The expected stock comes from the local cache, so a product missing locally stops
            // the batch before any request is sent for it.
            var product = ProductRepository.getProductById(productId)
                ?: return BatchStockResult(false, "商品不存在，无法完成自提出库")

            // The operation id depends only on the batch and the product, so the retry below and
            // any later repeat of the same batch reuse it.
            val requestId = "delivery:$batchId:$productId"
            var result = adjustBatchDecreaseStockAtomically(
                requestId = requestId,
                productId = productId,
                quantity = quantity,
                reason = reason,
                orderId = orderId,
                orderNumber = orderNumber,
                batchId = batchId,
                batchNumber = batchNumber,
                expectedStock = product.stock
            )
            // Only a failure that reports a server stock different from the local expected value
            // triggers a retry. For example, local stock 10 with a reported currentStock of 8
            // leads to a refresh and a second attempt.
            val expectedStockMismatch = !result.success && result.currentStock != null && result.currentStock != product.stock
            if (expectedStockMismatch) {
                ApiSyncService.refreshSingleProductFromCloud(productId)
                // If the product cannot be read after the refresh, the earlier snapshot is kept,
                // and the retry then sends the same expected stock again.
                ProductRepository.getProductById(productId)?.let { product = it }
                // There is exactly one retry, with the same operation id and the refreshed
                // expected stock; its result replaces the first result.
                result = adjustBatchDecreaseStockAtomically(
                    requestId = requestId,
                    productId = productId,
                    quantity = quantity,
                    reason = reason,
                    orderId = orderId,
                    orderNumber = orderNumber,
                    batchId = batchId,
                    batchNumber = batchNumber,
                    expectedStock = product.stock
                )
            }
            val updatedProduct = result.product
            val record = result.record
            if (!result.success || updatedProduct == null || record == null) {
                return BatchStockResult(false, result.message)
            }

            ProductRepository.updateProductFromSync(updatedProduct)
            StockRepository.mergeRecords(listOf(record))
        }

        return BatchStockResult(true, "库存出库成功")
    }

    /**
     * Wraps the decrement call: it fixes the operation type to DECREMENT, takes the operator from
     * the current user and sends no warehouse fields.
     */
    private suspend fun adjustBatchDecreaseStockAtomically(
        requestId: String,
        productId: String,
        quantity: Int,
        reason: String,
        orderId: String?,
        orderNumber: String?,
        batchId: String?,
        batchNumber: String?,
        expectedStock: Int
    ): ApiSyncService.AtomicStockAdjustmentResult {
        return ApiSyncService.adjustStockAtomically(
            operationId = requestId,
            productId = productId,
            operationType = StockOperationType.DECREMENT,
            quantity = quantity,
            expectedStock = expectedStock,
            operatedBy = MerchantApplication.getCurrentUserDisplayName(),
            reason = reason,
            relatedOrderId = orderId,
            relatedOrderNumber = orderNumber,
            relatedBatchId = batchId,
            relatedBatchNumber = batchNumber
        )
    }

    /**
     * Returns stock taken out for a delivery batch through the same expect-then-retry scheme as
     * batchDecreaseStockAtomically, using INCREMENT and optional warehouse checks.
     */
    suspend fun rollbackDeliveryBatchOutboundAtomically(
        items: List<Pair<String, Int>>,
        orderId: String,
        orderNumber: String?,
        batchId: String,
        batchNumber: String?,
        warehouseId: String? = null
    ): BatchStockResult {
        val quantityByProduct = items
            .groupBy { it.first }
            .mapValues { (_, pairs) -> pairs.sumOf { it.second } }
            .filterValues { it > 0 }

        // With nothing to restore, the rollback is reported as successful without any request
        // being sent.
        if (quantityByProduct.isEmpty()) {
            return BatchStockResult(true, "批次没有需要恢复的库存")
        }

        for ((productId, quantity) in quantityByProduct) {
            var product = ProductRepository.getProductById(productId)
                ?: return BatchStockResult(false, "商品不存在，无法撤销配送出库")

            // The prefix differs from the outbound id, so a rollback never reuses the id of the
            // decrement it undoes.
            val requestId = "delivery-rollback:$batchId:$productId"
            val reason = "撤销配送出库 - 订单${orderNumber ?: orderId} 批次#${batchNumber ?: batchId}"
            // The expected warehouse stock is read from the locally held warehouse stocks. It is
            // null when no warehouseId is given or when no row matches that warehouse and product.
            val expectedWarehouseStock = if (warehouseId != null) {
                WarehouseRepository.stocks.value.firstOrNull {
                    it.warehouseId == warehouseId && it.productId == productId
                }?.stock
            } else {
                null
            }
            var result = adjustRollbackDeliveryBatchOutboundAtomically(
                requestId = requestId,
                productId = productId,
                quantity = quantity,
                warehouseId = warehouseId,
                expectedWarehouseStock = expectedWarehouseStock,
                reason = reason,
                orderId = orderId,
                orderNumber = orderNumber,
                batchId = batchId,
                batchNumber = batchNumber,
                expectedStock = product.stock
            )
            // Only a mismatch on product stock leads to a retry. The retry reuses the warehouse
            // stock value read before the first attempt.
            val expectedStockMismatch = !result.success && result.currentStock != null && result.currentStock != product.stock
            if (expectedStockMismatch) {
                ApiSyncService.refreshSingleProductFromCloud(productId)
                ProductRepository.getProductById(productId)?.let { product = it }
                result = adjustRollbackDeliveryBatchOutboundAtomically(
                    requestId = requestId,
                    productId = productId,
                    quantity = quantity,
                    warehouseId = warehouseId,
                    expectedWarehouseStock = expectedWarehouseStock,
                    reason = reason,
                    orderId = orderId,
                    orderNumber = orderNumber,
                    batchId = batchId,
                    batchNumber = batchNumber,
                    expectedStock = product.stock
                )
            }
            val updatedProduct = result.product
            val record = result.record
            if (!result.success || updatedProduct == null || record == null) {
                return BatchStockResult(false, result.message)
            }

            ProductRepository.updateProductFromSync(updatedProduct)
            StockRepository.mergeRecords(listOf(record))
        }

        return BatchStockResult(true, "配送出库已撤销")
    }

    /**
     * Wraps the increment call for delivery rollbacks: INCREMENT type, the current user as
     * operator, and the warehouse id and its expected stock passed along.
     */
    private suspend fun adjustRollbackDeliveryBatchOutboundAtomically(
        requestId: String,
        productId: String,
        quantity: Int,
        warehouseId: String?,
        expectedWarehouseStock: Int?,
        reason: String,
        orderId: String,
        orderNumber: String?,
        batchId: String,
        batchNumber: String?,
        expectedStock: Int
    ): ApiSyncService.AtomicStockAdjustmentResult {
        return ApiSyncService.adjustStockAtomically(
            operationId = requestId,
            productId = productId,
            operationType = StockOperationType.INCREMENT,
            quantity = quantity,
            expectedStock = expectedStock,
            warehouseId = warehouseId,
            expectedWarehouseStock = expectedWarehouseStock,
            operatedBy = MerchantApplication.getCurrentUserDisplayName(),
            reason = reason,
            relatedOrderId = orderId,
            relatedOrderNumber = orderNumber,
            relatedBatchId = batchId,
            relatedBatchNumber = batchNumber
        )
    }

    /**
     * Applies precomputed per-product rollback plans for a deleted order and returns how many
     * plans it newly applied. The method is synchronized on this object, like the other local
     * writers.
     */
    @Synchronized
    fun applyOrderDeletionRollback(
        order: Order,
        plans: List<ProductInventoryRollbackPlan>
    ): Int {
        if (plans.isEmpty()) return 0
        // All plan products are checked before anything is written, so one unknown product means
        // no plan is applied at all.
        if (plans.any { ProductRepository.getProductById(it.productId) == null }) {
            Log.e(TAG, "订单删除回滚中止：存在无法解析的商品，orderId=${order.id}")
            return 0
        }

        var appliedCount = 0
        plans.forEach { plan ->
            val recordId = orderDeletionRollbackRecordId(order.id, plan.productId)
            if (StockRepository.hasRecord(recordId)) return@forEach
            val product = ProductRepository.getProductById(plan.productId) ?: return@forEach
            val now = System.currentTimeMillis()
            // A zero physical delta leaves the product untouched, but the ledger record is still
            // written, which marks the plan as applied.
            if (plan.physicalStockDelta != 0) {
                ProductRepository.updateProduct(
                    product.copy(
                        stock = product.stock + plan.physicalStockDelta,
                        stockUpdatedAt = now,
                        updatedAt = now
                    )
                )
            }

            // The record carries the ledger delta and the ledger before and after values from the
            // plan, not the physical stock change.
            StockRepository.addRecordOnly(
                StockRecord(
                    id = recordId,
                    productId = plan.productId,
                    productName = product.name,
                    productCode = product.productCode,
                    operationType = if (plan.ledgerRollbackDelta >= 0) {
                        // A ledger delta of zero is recorded as INCREMENT.
                        StockOperationType.INCREMENT
                    } else {
                        StockOperationType.DECREMENT
                    },
                    quantity = plan.ledgerRollbackDelta,
                    beforeQuantity = plan.ledgerBeforeQuantity,
                    afterQuantity = plan.ledgerAfterQuantity,
                    unit = product.unit,
                    operatedBy = MerchantApplication.getCurrentUserDisplayName(),
                    reason = "订单删除库存回滚 - 订单${order.orderNumber.ifBlank { order.id }}",
                    timestamp = Instant.ofEpochMilli(now),
                    relatedOrderId = order.id,
                    relatedOrderNumber = order.orderNumber,
                    shopId = order.shopId
                )
            )
            // Only plans that wrote a new record are counted; skipped plans add nothing.
            appliedCount++
            Log.i(TAG, "订单删除幂等回滚: ${product.name}, 账本=${plan.ledgerRollbackDelta}, 实存=${plan.physicalStockDelta}")
        }
        return appliedCount
    }

    /**
     * Undoes a delivery batch locally from the stock records linked to that batch, with no server
     * call. It returns false only when a product in the plans cannot be found.
     */
    @Synchronized
    fun rollbackDeliveryBatchOutbound(
        batchId: String,
        batchNumber: String?,
        orderId: String,
        orderNumber: String?
    ): Boolean {
        // The plans form a map from product id to the quantity to add back.
        val plans = buildBatchOutboundRollbackDeltas(
            StockRepository.getRecordsLinkedToBatch(batchId)
        )
        // A batch with no linked records has nothing to undo, and this counts as success.
        if (plans.isEmpty()) return true

        // Every product is checked first, so a single missing product aborts the rollback before
        // any stock changes.
        if (plans.keys.any { ProductRepository.getProductById(it) == null }) {
            Log.e(TAG, "配送出库回滚中止：存在无法解析的商品，batchId=$batchId")
            return false
        }

        // Each product gets its quantity added to its current local stock, together with an
        // INCREMENT record that has a random id and is linked to the order and the batch.
        plans.forEach { (productId, quantity) ->
            val product = ProductRepository.getProductById(productId) ?: return false
            val beforeStock = product.stock
            val afterStock = beforeStock + quantity
            val now = System.currentTimeMillis()
            // The change stays local, because syncToCloud is false.
            ProductRepository.updateProduct(
                product.copy(
                    stock = afterStock,
                    stockUpdatedAt = now,
                    updatedAt = now
                ),
                syncToCloud = false
            )
            StockRepository.addRecordOnly(
                StockRecord(
                    id = UUID.randomUUID().toString(),
                    productId = productId,
                    productName = product.name,
                    productCode = product.productCode,
                    operationType = StockOperationType.INCREMENT,
                    quantity = quantity,
                    beforeQuantity = beforeStock,
                    afterQuantity = afterStock,
                    unit = product.unit,
                    operatedBy = MerchantApplication.getCurrentUserDisplayName(),
                    reason = "撤销配送出库 - 订单${orderNumber ?: orderId} 批次#${batchNumber ?: batchId}",
                    timestamp = Instant.ofEpochMilli(now),
                    relatedOrderId = orderId,
                    relatedOrderNumber = orderNumber,
                    relatedBatchId = batchId,
                    relatedBatchNumber = batchNumber
                )
            )
            Log.i(TAG, "配送出库已回滚: ${product.name}, +$quantity, batchId=$batchId")
        }
        return true
    }

    // ==================== 订单删除 ====================

    /**
     * 删除订单时回滚库存
     *
     * 根据订单自身的已配送批次和退货明细计算每个商品的净回滚数量。
     */
    fun rollbackStockForDeletedOrder(order: Order): Int {
        // Adds back to stock the net quantity the deleted order took out. It returns the number of
        // products restocked, or 0 when there was nothing to restock or any increase failed.
        Log.i(TAG, "========== 开始订单删除库存回滚 ==========")
        Log.i(TAG, "订单ID: ${order.id}, 订单号: ${order.orderNumber}")

        // Only batches whose status is DELIVERED count as stock that actually left.
        val deliveredBatches = order.deliveryBatches.filter {
            it.deliveryStatus == DeliveryStatus.DELIVERED
        }
        if (deliveredBatches.isEmpty()) {
            Log.i(TAG, "⚠️ 订单没有已配送批次，无需回滚库存")
            Log.i(TAG, "========== 订单删除库存回滚完成 ==========")
            return 0
        }

        Log.i(TAG, "找到 ${deliveredBatches.size} 个已配送批次")

        val deliveredByProduct = mutableMapOf<String, Int>()
        deliveredBatches.forEach { batch ->
            batch.items.forEach { item ->
                val quantity = item.quantity.toInt()
                if (quantity > 0) {
                    // The item's own productId is used when it is not blank; otherwise the id is
                    // resolved from the order.
                    val productId = item.productId?.takeIf { it.isNotBlank() }
                        ?: resolveOrderRelatedProductId(order, item.id, item.productName, item.unit)
                    if (!productId.isNullOrBlank()) {
                        deliveredByProduct[productId] = (deliveredByProduct[productId] ?: 0) + quantity
                        Log.i(TAG, "✓ 批次${batch.batchNumber}: ${item.productName} 已配送 $quantity")
                    } else {
                        Log.w(TAG, "⚠️ 无法解析配送商品 productId: ${item.productName}")
                    }
                }
            }
        }

        val returnedByProduct = mutableMapOf<String, Int>()
        // Return items carry no product id, so each one is always resolved through its
        // orderItemId.
        order.returnRecords.forEach { record ->
            record.items.forEach { item ->
                val quantity = item.quantity.toInt()
                if (quantity <= 0) return@forEach
                val productId = resolveOrderRelatedProductId(order, item.orderItemId, item.productName, item.unit)
                if (!productId.isNullOrBlank()) {
                    returnedByProduct[productId] = (returnedByProduct[productId] ?: 0) + quantity
                    Log.i(TAG, "✓ 退货记录: ${item.productName} 已退货 $quantity")
                } else {
                    Log.w(TAG, "⚠️ 无法解析退货商品 productId: ${item.productName}")
                }
            }
        }

        val updatedStockItems = mutableListOf<Pair<String, Int>>()
        deliveredByProduct.forEach { (productId, deliveredQuantity) ->
            val returnedQuantity = returnedByProduct[productId] ?: 0
            // The result is net delivered minus returned, floored at zero. Delivered 5 and
            // returned 2 gives 3; delivered 2 and returned 5 gives 0, which is then skipped.
            // Returns for products that were never delivered are ignored.
            val restockQuantity = (deliveredQuantity - returnedQuantity).coerceAtLeast(0)

            Log.i(
                TAG,
                "✓ 删除订单净回滚: productId=$productId, 已配送=$deliveredQuantity, 已退货=$returnedQuantity, 净回滚=$restockQuantity"
            )

            if (restockQuantity > 0) {
                updatedStockItems.add(productId to restockQuantity)
            }
        }

        if (updatedStockItems.isEmpty()) {
            Log.w(TAG, "⚠️ 没有可回滚的商品")
            Log.i(TAG, "========== 订单删除库存回滚完成 ==========")
            return 0
        }

        // batchIncreaseStock keeps going past failed items and returns true only when every item
        // succeeded.
        val success = batchIncreaseStock(
            items = updatedStockItems,
            reason = "订单删除回滚 - 订单${order.orderNumber ?: order.id}",
            orderId = order.id,
            orderNumber = order.orderNumber
        )

        // The count equals the number of products only when every increase succeeded; otherwise it
        // is 0, even though the increases that worked have already been applied.
        val rollbackCount = if (success) updatedStockItems.size else 0
        Log.i(TAG, "✅ 订单删除库存回滚完成: 回滚 ${rollbackCount} 种商品")
        Log.i(TAG, "========== 订单删除库存回滚完成 ==========")
        return rollbackCount
    }

    // ==================== 核心方法 ====================

    /**
     * 库存扣减（配送出库）
     *
     * @param productId 商品ID
     * @param quantity 扣减数量
     * @param reason 原因
     * @param orderId 订单ID（可选）
     * @param orderNumber 订单号（可选）
     * @return 是否成功
     */
    @Synchronized
    fun decreaseStock(
        productId: String,
        quantity: Int,
        reason: String,
        orderId: String? = null,
        orderNumber: String? = null,
        batchId: String? = null,
        batchNumber: String? = null,
        operatedBy: String = MerchantApplication.getCurrentUserDisplayName()
    ): Boolean {
        // Non-positive quantities are rejected. There is no check against the current stock, so
        // the stock may drop below zero.
        if (quantity <= 0) {
            Log.w(TAG, "❌ 扣减数量必须大于0: productId=$productId, quantity=$quantity")
            return false
        }

        val product = ProductRepository.getProductById(productId)
        if (product == null) {
            Log.e(TAG, "❌ 商品不存在: productId=$productId")
            return false
        }

        val beforeStock = product.stock
        val afterStock = beforeStock - quantity  // ✅ 必须在 updateProduct 之前计算

        // 更新商品库存
        val now = System.currentTimeMillis()
        val updatedProduct = product.copy(
            stock = afterStock,
            stockUpdatedAt = now,
            updatedAt = now
        )
        // The product is saved locally only, with syncToCloud false. The record then goes to
        // StockRecordRepository, not to StockRepository.
        ProductRepository.updateProduct(updatedProduct, syncToCloud = false)

        // ✅ 同时保存库存记录
        StockRecordRepository.addStockRecord(
            StockRecord(
                id = UUID.randomUUID().toString(),
                productId = productId,
                productName = product.name,
                operationType = StockOperationType.DECREMENT,
                quantity = -quantity,  // 负数表示减少
                beforeQuantity = beforeStock,
                afterQuantity = afterStock,
                unit = product.unit,
                operatedBy = operatedBy,
                reason = reason,
                relatedOrderId = orderId,
                relatedOrderNumber = orderNumber,
                relatedBatchId = batchId,
                relatedBatchNumber = batchNumber
            )
        )

        Log.i(
            TAG,
            "✅ 库存扣减成功: ${product.name}, -$quantity, 库存: $beforeStock → $afterStock, stockUpdatedAt=${updatedProduct.stockUpdatedAt}, updatedAt=${updatedProduct.updatedAt}, 原因: $reason"
        )
        return true
    }

    /**
     * 库存增加（退货/删除回滚）
     *
     * @param productId 商品ID
     * @param quantity 增加数量（必须大于0）
     * @param reason 原因
     * @param orderId 订单ID
     * @param orderNumber 订单号
     * @return 是否成功
     */
    @Synchronized
    fun increaseStock(
        productId: String,
        quantity: Int,
        reason: String,
        orderId: String? = null,
        orderNumber: String? = null,
        operatedBy: String = MerchantApplication.getCurrentUserDisplayName()
    ): Boolean {
        Log.i(TAG, ">>> 尝试增加库存: productId=$productId, quantity=$quantity")

        // Non-positive quantities are rejected before any lookup is made.
        if (quantity <= 0) {
            Log.w(TAG, "❌ 增加数量必须大于0: productId=$productId, quantity=$quantity")
            return false
        }

        Log.i(TAG, "    查找商品: productId=$productId")
        val product = ProductRepository.getProductById(productId)
        if (product == null) {
            Log.e(TAG, "❌ 商品不存在: productId=$productId")
            Log.e(TAG, "    可能原因: 1) productId 错误 2) 商品已被删除 3) productId 解析错误")
            return false
        }

        Log.i(TAG, "    ✓ 找到商品: ${product.name}, 当前库存: ${product.stock}")

        val beforeStock = product.stock
        // For example, a stock of 4 and a quantity of 3 give an after value of 7, and the record
        // stores +3.
        val afterStock = beforeStock + quantity  // ✅ 必须在 updateProduct 之前计算

        // 更新商品库存
        val now = System.currentTimeMillis()
        val updatedProduct = product.copy(
            stock = afterStock,
            stockUpdatedAt = now,
            updatedAt = now
        )
        ProductRepository.updateProduct(updatedProduct, syncToCloud = false)  // 先本地更新
        Log.i(TAG, "    ✓ 更新商品库存完成，stockUpdatedAt=${updatedProduct.stockUpdatedAt}, updatedAt=${updatedProduct.updatedAt}")

        // ✅ 同时保存库存记录
        StockRecordRepository.addStockRecord(
            StockRecord(
                id = UUID.randomUUID().toString(),
                productId = productId,
                productName = product.name,
                operationType = StockOperationType.INCREMENT,
                quantity = quantity,
                beforeQuantity = beforeStock,
                afterQuantity = afterStock,
                unit = product.unit,
                operatedBy = operatedBy,
                reason = reason,
                relatedOrderId = orderId,
                relatedOrderNumber = orderNumber
            )
        )

        Log.i(TAG, "    → 触发云端同步...")

        // ✅ 打印详细日志
        Log.i(
            TAG,
            "✅ 库存增加成功: ${product.name}, +$quantity, 库存: $beforeStock → $afterStock"
        )
        return true
    }

    /**
     * 批量库存扣减
     *
     * @param items 列表(productId, quantity)
     * @return 是否全部成功
     */
    @Synchronized
    fun batchDecreaseStock(
        items: List<Pair<String, Int>>,
        reason: String,
        orderId: String? = null,
        orderNumber: String? = null,
        batchId: String? = null,
        batchNumber: String? = null
    ): Boolean {
        // Decreases several products and returns true only if every entry was applied. Entries are
        // not merged, so a product listed twice is decreased twice.
        Log.i(TAG, "📦 开始批量扣减库存: 商品数=${items.size}, 原因=$reason")

        // 先验证所有商品存在
        for ((productId, quantity) in items) {
            // Every entry is checked before the first change, so a missing product or a bad
            // quantity leaves all stock untouched.
            val product = ProductRepository.getProductById(productId)
            if (product == null) {
                Log.e(TAG, "❌ 商品不存在: productId=$productId")
                return false
            }
            if (quantity <= 0) {
                Log.e(TAG, "❌ 批量扣减存在非法数量: ${product.name}, quantity=$quantity")
                return false
            }
        }

        // 执行批量扣减
        var successCount = 0
        for ((productId, quantity) in items) {
            // decreaseStock locks on the same object, and Kotlin's synchronized is reentrant, so
            // nesting the call here does not block.
            val success = decreaseStock(productId, quantity, reason, orderId, orderNumber, batchId, batchNumber)
            if (success) {
                successCount++
            } else {
                Log.e(TAG, "❌ 批量扣减中断: productId=$productId 扣减失败")
                return false
            }
        }

        Log.i(TAG, "✅ 批量扣减完成: 成功${successCount}/${items.size}个商品")
        return successCount == items.size
    }

    /**
     * 批量库存增加
     */
    @Synchronized
    fun batchIncreaseStock(
        items: List<Pair<String, Int>>,
        reason: String,
        orderId: String? = null,
        orderNumber: String? = null
    ): Boolean {
        // Increases several products with no upfront check: a failing entry is logged and skipped,
        // and the entries after it are still applied.
        Log.i(TAG, "📦 开始批量增加库存: 商品数=${items.size}, 原因=$reason")

        var successCount = 0
        for ((productId, quantity) in items) {
            val success = increaseStock(productId, quantity, reason, orderId, orderNumber)
            if (success) {
                successCount++
            } else {
                Log.w(TAG, "⚠️ 批量增加中断: productId=$productId 增加失败")
            }
        }

        Log.i(TAG, "✅ 批量增加完成: 成功${successCount}/${items.size}个商品")
        return successCount == items.size
    }

    // ==================== 统一修正入口 ====================

    /**
     * 统一库存修正方法
     *
     * 核心逻辑：
     * - 根据 delta 的正负自动判断操作类型（正数=增加，负数=减少）
     * - 库存直接叠加，绝对不会覆盖（旧库存 + delta = 新库存）
     * - 自动记录操作来源和原因
     *
     * 示例：
     * - adjustStock(productId, 5, "采购补货")    → 库存 +5
     * - adjustStock(productId, -3, "报损扣减")   → 库存 -3
     * - adjustStock(productId, 10, "退货补货", orderId, orderNumber) → 库存 +10
     *
     * @param productId 商品ID
     * @param delta 库存变化量（正数增加，负数减少）
     * @param reason 操作原因
     * @param orderId 关联订单ID（可选，用于退货补货追溯）
     * @param orderNumber 关联订单号（可选）
     * @return 是否成功
     */
    @Synchronized
    fun adjustStock(
        productId: String,
        delta: Int,
        reason: String,
        orderId: String? = null,
        orderNumber: String? = null,
        operatedBy: String = MerchantApplication.getCurrentUserDisplayName()
    ): Boolean {
        // A zero delta succeeds at once, with no product update and no record written.
        if (delta == 0) return true

        val product = ProductRepository.getProductById(productId)
        if (product == null) {
            Log.e(TAG, "❌ 商品不存在，无法修正库存: productId=$productId, delta=$delta")
            return false
        }

        val beforeStock = product.stock
        // For example, a stock of 7 and a delta of -3 give 4, recorded as DECREMENT with quantity
        // -3.
        val afterStock = beforeStock + delta

        // 更新商品库存（直接在当前库存上叠加）
        val now = System.currentTimeMillis()
        val updatedProduct = product.copy(
            stock = afterStock,
            stockUpdatedAt = now,
            updatedAt = now
        )
        ProductRepository.updateProduct(updatedProduct, syncToCloud = false)

        // 同时保存库存记录
        StockRecordRepository.addStockRecord(
            StockRecord(
                id = UUID.randomUUID().toString(),
                productId = productId,
                productName = product.name,
                operationType = if (delta > 0) StockOperationType.INCREMENT else StockOperationType.DECREMENT,
                quantity = delta,
                beforeQuantity = beforeStock,
                afterQuantity = afterStock,
                unit = product.unit,
                operatedBy = operatedBy,
                reason = reason,
                relatedOrderId = orderId,
                relatedOrderNumber = orderNumber
            )
        )

        Log.i(TAG, "✅ 库存修正成功: ${product.name}, delta=$delta, 库存: $beforeStock → $afterStock, 原因: $reason")
        return true
    }

    /**
     * 批量修正库存
     *
     * @param items 列表(productId, delta)
     * @param reason 操作原因
     * @param orderId 关联订单ID（可选）
     * @param orderNumber 关联订单号（可选）
     * @return 是否全部成功
     */
    fun batchAdjustStock(
        items: List<Pair<String, Int>>,
        reason: String,
        orderId: String? = null,
        orderNumber: String? = null
    ): Boolean {
        // This method is not synchronized itself, so each adjustStock call takes the lock
        // separately, and other synchronized calls may run between two items.
        if (items.isEmpty()) return true

        var successCount = 0
        // Failures are logged and the loop goes on; the return value is true only when all items
        // succeeded.
        for ((productId, delta) in items) {
            val success = adjustStock(productId, delta, reason, orderId, orderNumber)
            if (success) {
                successCount++
            } else {
                Log.e(TAG, "❌ 批量库存修正失败: productId=$productId, delta=$delta")
            }
        }

        Log.i(TAG, "✅ 批量库存修正完成: 成功${successCount}/${items.size}个商品")
        return successCount == items.size
    }

    /**
     * 解析订单商品关联的真实 productId
     * 兼容 OrderItem.productId 为空的情况，依次回退到补货记录、extra_ 前缀和商品名称匹配
     */
    private fun resolveOrderRelatedProductId(
        order: Order,
        orderItemId: String,
        fallbackProductName: String? = null,
        fallbackUnit: String? = null
    ): String? {
        order.items.firstOrNull { it.id == orderItemId }?.productId
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        // A restock item with the same orderItemId yields the text after the last '_' of that id,
        // so "abc_p42" gives "p42". An id without any '_' comes back whole.
        order.restockRecords.asSequence()
            .flatMap { it.items.asSequence() }
            .firstOrNull { it.orderItemId == orderItemId }
            ?.orderItemId
            ?.substringAfterLast('_')
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        // For an "extra_" id the suffix is used only when it differs from the whole id, so
        // "extra_p9" gives "p9".
        if (orderItemId.startsWith("extra_")) {
            orderItemId.substringAfterLast('_')
                .takeIf { it.isNotBlank() && it != orderItemId }
                ?.let { return it }
        }

        // A product matching both name and unit is preferred; otherwise any product with that name
        // is used. In both cases it is the first match in getAllProducts order.
        if (!fallbackProductName.isNullOrBlank()) {
            return ProductRepository.getAllProducts().firstOrNull { product ->
                product.name == fallbackProductName &&
                    (fallbackUnit.isNullOrBlank() || product.unit == fallbackUnit)
            }?.id ?: ProductRepository.getAllProducts().firstOrNull { product ->
                product.name == fallbackProductName
            }?.id
        }

        return null
    }
}
