/*
 * Records one sale of a product, keeping quantity, unit price and amount as separate Double
 * fields.
 */
package com.caldaria.merchant.ui.screens

internal data class ProductSaleRecord(
    val orderNumber: String,
    val customerName: String,
    val createdAt: Long,
    val quantity: Double,
    val unit: String,
    val unitPrice: Double,
    val amount: Double,
    val source: String
)
