package com.caldaria.merchant.data.local

/**
 * quantity is a Double, so fractional amounts fit, and equality compares it exactly.
 */
data class OrderReturnItemEntity(
    val scopeKey: String,
    val orderId: String,
    val recordId: String,
    val position: Int,
    val orderItemId: String,
    val productName: String,
    val quantity: Double,
    val unit: String
)
