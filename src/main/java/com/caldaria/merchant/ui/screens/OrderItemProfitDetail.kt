/*
 * Holds the profit figures for one order line, recomputed on every read from the two unit prices
 * and the quantity.
 */
package com.caldaria.merchant.ui.screens

internal data class OrderItemProfitDetail(
    val productName: String,
    val quantity: Double,
    val unit: String,
    val saleUnitPrice: Double,
    val costUnitPrice: Double
) {
    /**
     * For example, sale price 5.0, cost 3.0 and quantity 2 give a unitProfit of 2.0, revenue of
     * 10.0, cost of 6.0 and profit of 4.0.
     */
    val unitProfit: Double get() = saleUnitPrice - costUnitPrice
    val revenue: Double get() = saleUnitPrice * quantity
    val cost: Double get() = costUnitPrice * quantity
    val profit: Double get() = revenue - cost
}
