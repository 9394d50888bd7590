package com.caldaria.merchant.data.model

import java.time.Instant

/**
 * One stock movement for one product. The timestamp defaults to the moment of construction, but
 * copy() keeps the existing value. Warehouse fields default to null and items to empty, so a
 * record may carry no warehouse detail.
 */
data class StockRecord(
    val id: String,
    val productId: String,
    val productName: String,
    val productCode: String? = null,
    val operationType: StockOperationType,
    val quantity: Int,
    val beforeQuantity: Int,
    val afterQuantity: Int,
    val unit: String,  // 单位
    val unitPrice: Double? = null,
    val totalAmount: Double? = null,
    val operatedBy: String,
    val reason: String? = null, // 原因
    val batchNumber: String? = null, // 批次号
    val voucherImages: List<String> = emptyList(),
    val supplierName: String? = null,
    val timestamp: Instant = Instant.now(),
    val note: String? = null,
    val shopId: String? = null, // 门店 ID
    val relatedOrderId: String? = null, // 关联订单 ID
    val relatedOrderNumber: String? = null, // 关联订单号
    val relatedBatchId: String? = null, // 关联批次 ID
    val relatedBatchNumber: String? = null, // 关联批次号

    val warehouseId: String? = null, // 仓库ID
    val warehouseName: String? = null, // 仓库名称
    val warehouseBeforeQuantity: Int? = null, // 仓库变动前数量
    val warehouseAfterQuantity: Int? = null, // 仓库变动后数量
    val transferId: String? = null, // 仓间调拨记录ID
    val items: List<StockRecordItem> = emptyList()
)
