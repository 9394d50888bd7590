/*
 * Per-product ordered, delivered and pending quantities, all in one unit.
 */
package com.caldaria.merchant.data.model

data class ProductOrderStockSummary(
    val productId: String,
    val productName: String,
    val unit: String,
    val totalOrderedQuantity: Double,
    val deliveredQuantity: Double,
    val pendingQuantity: Double
)
