/*
 * Computes stock costs and checks stock levels for an ERP layer. calculateFifoCost reads a
 * product's available purchase batches, returns a shortage result if they cannot cover the
 * request, and otherwise takes quantity from the batches in order, returning per-batch allocations
 * with total and average cost. The weighted-average cost comes from the batch repository and feeds
 * updateMaterialCost, which writes a product's cost price. Stock checks and stock updates go
 * through MaterialCurrentStockRepository per material and depot. Results come back as sealed
 * classes, so callers branch on success, shortage or error instead of catching exceptions.
 */
package com.caldaria.merchant.data.repository.erp

import android.util.Log
import com.caldaria.merchant.data.model.erp.DepotItem
import com.caldaria.merchant.data.repository.PurchaseBatchRepository

/**
 * 库存成本计算器
 *
 * 功能:
 * 1. FIFO（先进先出）成本计算
 * 2. 加权平均成本计算
 * 3. 负库存预警检查
 */
object StockCalculator {

    private const val TAG = "StockCalculator"

    /**
     * 计算FIFO成本（先进先出）
     *
     * 出库时按批次顺序扣减批次库存
     *
     * @param materialId 商品ID
     * @param outQuantity 出库数量
     * @return FifoCostResult 包含分配明细和成本信息
     */
    fun calculateFifoCost(
        materialId: String,
        outQuantity: Int
    ): FifoCostResult {
        // Any exception from the repository or the arithmetic becomes FifoCostResult.Error, with a
        // fallback message when the exception has no message.
        return try {
            // 1. 获取所有可用批次
            val batches = PurchaseBatchRepository.getAvailableBatchesByProductId(materialId)

            // 2. 计算总可用库存
            val totalAvailable = batches.sumOf { it.remainingQuantity }

            // The shortage check runs before any allocation is built. For example, batches with 3
            // and 4 remaining give 7, so a request for 10 returns InsufficientStock(available = 7,
            // required = 10).
            if (totalAvailable < outQuantity) {
                return FifoCostResult.InsufficientStock(
                    available = totalAvailable,
                    required = outQuantity
                )
            }

            // 3. FIFO判断：按批次逐个扣减
            var remainingOut = outQuantity
            var totalCost = 0.0
            val batchAllocations = mutableListOf<BatchAllocation>()

            // Batches are used in the order the repository returns them, so the first-in order
            // depends on that list. Example: batches 5 at 2.0 and 10 at 3.0 with 8 requested give
            // allocations of 5 and 3, totalCost 10 + 9 = 19 and avgCost 2.375.
            for (batch in batches) {
                // Stopping once the request is met keeps later batches out of the allocation list.
                if (remainingOut <= 0) break

                val decreaseQty = minOf(batch.remainingQuantity, remainingOut)

                batchAllocations.add(
                    BatchAllocation(
                        batchId = batch.id,
                        batchNumber = batch.batchNumber,
                        quantity = decreaseQty,
                        unitCost = batch.unitCost
                    )
                )

                totalCost += decreaseQty * batch.unitCost
                remainingOut -= decreaseQty
            }

            // With outQuantity 0 the loop stops at once, which gives no allocations, a total of
            // 0.0, and a guarded average of 0.0.
            FifoCostResult.Success(
                allocations = batchAllocations,
                totalCost = totalCost,
                avgCost = if (outQuantity > 0) totalCost / outQuantity else 0.0
            )
        } catch (e: Exception) {
            Log.e(TAG, "FIFO成本计算异常", e)
            FifoCostResult.Error(e.message ?: "未知错误")
        }
    }

    /**
     * 计算加权平均成本
     *
     * @param materialId 商品ID
     * @return 加权平均单位成本
     */
    fun calculateWeightedAverageCost(materialId: String): Double {
        return PurchaseBatchRepository.getAverageCostByProductId(materialId)
    }

    /**
     * 检查库存是否充足
     *
     * @param materialId 商品ID
     * @param depotId 库房ID
     * @param quantity 出库数量
     * @return true:库存充足, false:库存不足
     */
    fun checkStockAvailability(
        materialId: String,
        depotId: String,
        quantity: Int
    ): Boolean {
        // Compares against the stock stored for this depot, not the batch totals, and stock equal
        // to the quantity counts as enough.
        val currentStock = MaterialCurrentStockRepository.getCurrentStock(materialId, depotId)
        return currentStock >= quantity
    }

    /**
     * 更新当前库存
     *
     * @param materialId 商品ID
     * @param depotId 库房ID
     * @param delta 库存变化量（正数=入库，负数=出库）
     */
    fun updateCurrentStock(
        materialId: String,
        depotId: String,
        delta: Int
    ) {
        MaterialCurrentStockRepository.updateStock(materialId, depotId, delta)
    }

    /**
     * 更新物料成本价
     *
     * @param materialId 商品ID
     */
    fun updateMaterialCost(materialId: String) {
        // A non-positive average leaves the product's cost price unchanged.
        val newCost = calculateWeightedAverageCost(materialId)
        if (newCost > 0) {
            // 更新商品成本价
            val product = com.caldaria.merchant.data.repository.ProductRepository.getProductById(materialId)
            // The write is skipped when the product is missing or when its cost already equals the
            // new value exactly, using Double equality.
            if (product != null && product.costPrice != newCost) {
                com.caldaria.merchant.data.repository.ProductRepository.updateProduct(
                    product.copy(costPrice = newCost)
                )
                Log.d(TAG, "更新商品成本价: ${product.name}, $newCost")
            }
        }
    }

    /**
     * 是否允许负库存
     * 默认允许负库存
     */
    fun isNegativeStockAllowed(): Boolean = true

    /**
     * 验证所有明细的库存可用性
     *
     * @param items 明细列表
     * @param isOutbound 是否为出库操作
     * @return ValidationResult.Success 或 ValidationResult.InsufficientStock
     */
    fun validateStockAvailability(
        items: List<DepotItem>,
        isOutbound: Boolean
    ): ValidationResult {
        // Inbound operations return Success without looking up any stock.
        if (!isOutbound) return ValidationResult.Success

        val insufficientItems = mutableListOf<String>()

        for (item in items) {
            val available = MaterialCurrentStockRepository.getCurrentStock(
                materialId = item.materialId,
                depotId = item.depotId
            )

            // While isNegativeStockAllowed returns true, no item is ever recorded, so outbound
            // validation returns Success even though stock is still read for each item.
            if (available < item.operNumber && !isNegativeStockAllowed()) {
                // Each entry names the material with its required and available quantities, one
                // string per short line.
                insufficientItems.add("${item.materialName}: 需要${item.operNumber}，可用${available}")
            }
        }

        return if (insufficientItems.isEmpty()) {
            ValidationResult.Success
        } else {
            ValidationResult.InsufficientStock(insufficientItems)
        }
    }

    /**
     * 批次分配项
     */
    data class BatchAllocation(
        val batchId: String,
        val batchNumber: String,
        val quantity: Int,
        val unitCost: Double
    ) {
        /**
         * Recomputed on each access. For example, 3 × 2.5 gives 7.5.
         */
        val allocationCost: Double get() = quantity * unitCost
    }

    /**
     * FIFO成本计算结果
     */
    sealed class FifoCostResult {
        data class Success(
            val allocations: List<BatchAllocation>,
            val totalCost: Double,
            val avgCost: Double
        ) : FifoCostResult()

        /**
         * Holds the summed batch stock and the requested quantity, and carries no allocations.
         */
        data class InsufficientStock(
            val available: Int,
            val required: Int
        ) : FifoCostResult()

        /**
         * Holds the exception message, or the fallback text.
         */
        data class Error(
            val message: String
        ) : FifoCostResult()
    }

    /**
     * 库存验证结果
     */
    sealed class ValidationResult {
        /**
         * A singleton object, since success carries no data.
         */
        object Success : ValidationResult()

        data class InsufficientStock(
            val items: List<String>
        ) : ValidationResult()
    }
}
