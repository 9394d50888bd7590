/*
 * Holds one product's ordered, pending, delivered and stock quantities together with its name and
 * unit.
 */
package com.caldaria.merchant.ui.screens

private data class OrderStockItem(
    val productId: String,
    val productName: String,
    val unit: String,
    val pendingQuantity: Double,
    val totalOrderedQuantity: Double,
    val deliveredQuantity: Double,
    val availableOrderStock: Double,
    val actualStock: Double
)
