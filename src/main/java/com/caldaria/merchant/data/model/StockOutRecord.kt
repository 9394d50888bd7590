package com.caldaria.merchant.data.model

/**
 * 出库记录
 * 每次出库操作产生一条记录
 */
data class StockOutRecord(
    val id: String,
    val outboundNumber: String,             // 出库单号
    val productId: String,
    val productName: String,
    val productCode: String? = null,
    val quantity: Int,
    val unitCost: Double,                    // 出库时的成本单价
    val totalCost: Double,                   // 合计成本
    val unit: String,
    val outboundType: OutboundType,          // 出库类型
    val relatedOrderId: String? = null,      // 关联订单ID
    val relatedOrderItemId: String? = null,  // 关联订单项ID
    val relatedBatchId: String? = null,      // 主要关联批次ID
    val relatedOrderNumber: String? = null,
    val relatedBatchNumber: String? = null,
    val items: List<OutboundItem> = emptyList(),   // 多产品明细
    val batchAllocations: List<BatchAllocation> = emptyList(),  // 批次分摊
    val operatedBy: String,                  // 操作人ID
    val reason: String? = null,
    val note: String? = null,
    val shopId: String? = null,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * 校验批次分摊数量是否与出库总量一致
     */
    val isAllocationValid: Boolean
        get() = batchAllocations.sumOf { it.quantity } == quantity

    /**
     * 批次分摊成本合计
     */
    val calculatedTotalCost: Double
        get() = batchAllocations.sumOf { it.allocationCost }
}
