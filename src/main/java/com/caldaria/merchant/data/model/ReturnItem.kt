/*
 * One returned order line, like a restock item but without a price.
 */
package com.caldaria.merchant.data.model

data class ReturnItem(
    val orderItemId: String,
    val productName: String,
    val quantity: Double,
    val unit: String
)
