/*
 * One restocked order line with a fractional quantity, a unit and a price.
 */
package com.caldaria.merchant.data.model

data class RestockItem(
    val orderItemId: String,
    val productName: String,
    val quantity: Double,
    val unit: String,
    val price: Double
)
