/*
 * Records units taken from one batch at its unit cost; allocationCost multiplies them, so 3 units
 * at 2.5 cost 7.5.
 */
package com.caldaria.merchant.data.model

data class BatchAllocation(
    // 批次标识
    val batchId: String,
    val batchNumber: String,

    // 分配数量和成本
    val quantity: Int,
    val unitCost: Double,              // 该批次的单价

    // 货品关联
    val productId: String? = null      // 货品ID
) {
    // 该批次分配的总成本
    val allocationCost: Double
        get() = quantity * unitCost
}
