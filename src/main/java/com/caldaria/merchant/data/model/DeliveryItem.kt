/*
 * Describes one product line within a delivery batch, linked by batchId and productId.
 */
package com.caldaria.merchant.data.model

data class DeliveryItem(
    val id: String,
    val batchId: String,
    val productId: String,
    val quantity: Int,
    val unit: String = "",
    val productName: String = "",
    val price: Double = 0.0
)
