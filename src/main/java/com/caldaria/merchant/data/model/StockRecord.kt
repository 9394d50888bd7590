/*
 * Defines a record of one change to a product's stock, plus pure helpers that turn a record into
 * display text. A record holds the change amount, the stock before and after it, the operation
 * type, and optional links to an order, batch, shop, warehouse or transfer. The label helper
 * checks first for an order-delete rollback, then uses the reason, then falls back to the type's
 * display name. The quantity helper takes the sign from the type and the size from quantity. A
 * sample builder and a threshold check that maps a stock count to a status are independent of
 * these helpers.
 */
package com.caldaria.merchant.data.model

import java.time.Instant

/**
 * One stock movement for a product: quantity is the change, and beforeQuantity and afterQuantity
 * are the product totals around it. The warehouse fields hold the same before and after pair for a
 * single warehouse and default to null.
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

fun StockRecord.isOrderDeleteRollbackRecord(): Boolean {
    /**
     * Reason and note are joined with a space, and a null field is read as empty, so a marker can
     * sit in either field. A record matches only if it is an INCREMENT, contains one of the two
     * delete markers, and also contains the rollback marker.
     */
    val text = "${reason.orEmpty()} ${note.orEmpty()}"
    return operationType == StockOperationType.INCREMENT &&
        (text.contains("订单删除", ignoreCase = true) || text.contains("删单", ignoreCase = true)) &&
        text.contains("回滚", ignoreCase = true)
}

/** 店长端展示用的操作标签；剥离「(补录)」标记。 */
fun StockRecord.displayOperationLabel(): String {
    val text = when {
        // Rollback detection takes priority over reason, so such a record shows the fixed rollback
        // label even when a reason is set. A null or blank reason falls through to the type's
        // displayName.
        isOrderDeleteRollbackRecord() -> "订单删除库存回滚"
        !reason.isNullOrBlank() -> reason.orEmpty()
        else -> operationType.displayName
    }
    // Trim removes the space left where the marker was cut out, e.g. "采购入库 (补录)" becomes "采购入库".
    return text
        .replace("(补录)", "")
        .replace("(补录) ", "")
        .trim()
}

/**
 * 带符号的明细用量。
 * 盘点/调整：正=增库存，负=减库存；展示前取 abs 与类型符号拼接。
 */
fun StockRecord.signedQuantityText(): String {
    // The stored sign is dropped here. For INCREMENT and DECREMENT the type alone picks the sign,
    // so a DECREMENT with quantity -15 and unit 袋 prints "-15 袋".
    val n = kotlin.math.abs(quantity)
    val sign = when (operationType) {
        StockOperationType.INCREMENT -> "+"
        StockOperationType.DECREMENT -> "-"
        // Only stock counts and adjustments take their sign from quantity itself. A zero quantity
        // gets no sign and prints as "0 袋".
        StockOperationType.INVENTORY, StockOperationType.ADJUSTMENT -> when {
            quantity > 0 -> "+"
            quantity < 0 -> "-"
            else -> ""
        }
    }
    return "$sign$n $unit"
}

/**
 * Samples chain stock: each afterQuantity is beforeQuantity plus the signed quantity, e.g.
 * 80 - 15 = 65.
 */
fun getSampleStockRecords(productId: String): List<StockRecord> {
    // Every timestamp is an offset from this one captured instant, going back 7, 5, 2 and 1 days,
    // so the list runs oldest first.
    val now = Instant.now()
    return listOf(
        StockRecord(
            id = "sr_${productId}_1",
            productId = productId,
            productName = "高效复合肥",
            operationType = StockOperationType.INCREMENT,
            quantity = 50,
            beforeQuantity = 30,
            afterQuantity = 80,
            unit = "袋",
            operatedBy = "张店长",
            reason = "采购入库",
            batchNumber = "CG202404050001",
            note = "供应商：郑州农资有限公司",
            timestamp = now.minusSeconds(86400 * 7)
        ),
        StockRecord(
            id = "sr_${productId}_2",
            productId = productId,
            productName = "高效复合肥",
            operationType = StockOperationType.DECREMENT,
            quantity = -15,
            beforeQuantity = 80,
            afterQuantity = 65,
            unit = "袋",
            operatedBy = "李店员",
            reason = "销售出库",
            batchNumber = "XS202404050018",
            timestamp = now.minusSeconds(86400 * 5)
        ),
        StockRecord(
            id = "sr_${productId}_3",
            productId = productId,
            productName = "高效复合肥",
            operationType = StockOperationType.INVENTORY,
            quantity = -3,
            beforeQuantity = 65,
            afterQuantity = 62,
            unit = "袋",
            operatedBy = "王经理",
            reason = "月末盘点",
            note = "发现3袋受潮破损",
            timestamp = now.minusSeconds(86400 * 2)
        ),
        StockRecord(
            id = "sr_${productId}_4",
            productId = productId,
            productName = "高效复合肥",
            operationType = StockOperationType.INCREMENT,
            quantity = 30,
            beforeQuantity = 62,
            afterQuantity = 92,
            unit = "袋",
            operatedBy = "张店长",
            reason = "采购入库",
            batchNumber = "CG202404100002",
            timestamp = now.minusSeconds(86400)
        )
    )
}

fun evaluateStockRecordStatus(
    currentStock: Int,
    lowThreshold: Int = 10,
    criticalThreshold: Int = 3
): StockStatus {
    // The checks run from the lowest band upward, and the first match wins. With the defaults, 0
    // or below is OUT_OF_STOCK, 3 is CRITICAL, 10 is LOW and 11 is SUFFICIENT. If
    // criticalThreshold is not below lowThreshold, LOW is never returned.
    return when {
        currentStock <= 0 -> StockStatus.OUT_OF_STOCK
        currentStock <= criticalThreshold -> StockStatus.CRITICAL
        currentStock <= lowThreshold -> StockStatus.LOW
        else -> StockStatus.SUFFICIENT
    }
}
