package com.caldaria.merchant.data.model

/**
 * 库存记录
 */
data class StockRecordItem(
    val productId: String,
    val productName: String,
    val productCode: String? = null,
    val quantity: Int,
    val unit: String = "袋",
    val unitPrice: Double? = null
)
