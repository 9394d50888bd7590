/*
 * Holds one customer's sales totals and derives per-unit sale price, cost price and margin from
 * them.
 */
package com.caldaria.merchant.ui.screens

/**
 * Revenue 100, cost 60 and quantity 20 give 5.0, 3.0 and a unit profit of 2.0; a quantity of zero
 * or below gives 0.0 for all three.
 */
data class CustomerStat(
    val name: String,
    val customerId: String,
    val orderCount: Int,
    val revenue: Double,
    val cost: Double,
    val profit: Double,
    val totalQuantity: Double
) {
    /** N = 单价 = 销售额/数量 */
    val avgSaleUnitPrice: Double get() = if (totalQuantity > 0) revenue / totalQuantity else 0.0
    /** N = 进价 = 成本/数量 */
    val avgCostUnitPrice: Double get() = if (totalQuantity > 0) cost / totalQuantity else 0.0
    /** n = 利润 = 单价 - 进价 */
    val unitProfit: Double get() = avgSaleUnitPrice - avgCostUnitPrice
}
