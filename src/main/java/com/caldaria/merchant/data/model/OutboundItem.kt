package com.caldaria.merchant.data.model

/** 出库明细项 */
data class OutboundItem(
    val productId: String,
    val productName: String,
    val productCode: String? = null,
    val quantity: Int,
    val unit: String = "袋",
    val unitPrice: Double? = null
)
