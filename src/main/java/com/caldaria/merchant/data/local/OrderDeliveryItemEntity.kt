package com.caldaria.merchant.data.local

/**
 * Data class equality compares every field, including position and the Double amounts.
 */
data class OrderDeliveryItemEntity(
    val scopeKey: String,
    val orderId: String,
    val batchId: String,
    val itemId: String,
    val position: Int,
    val productId: String,
    val productName: String,
    val price: Double,
    val quantity: Double,
    val unit: String,
    val subTotal: Double,
    val isTemporaryNonStock: Boolean,
)
