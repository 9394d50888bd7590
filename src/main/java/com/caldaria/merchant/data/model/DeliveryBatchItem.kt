/*
 * Names one order item line with its product, quantity and unit.
 */
package com.caldaria.merchant.data.model

data class DeliveryBatchItem(
    val orderItemId: String,
    val productName: String,
    val quantity: Int,
    val unit: String
)
