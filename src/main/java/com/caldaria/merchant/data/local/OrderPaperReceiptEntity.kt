package com.caldaria.merchant.data.local

/**
 * Generated equality compares every field, so matching ids with different positions are unequal.
 */
data class OrderPaperReceiptEntity(
    val scopeKey: String,
    val orderId: String,
    val receiptId: String,
    val position: Int,
    val photoUri: String,
    val uploadDate: Long,
    val description: String,
)
