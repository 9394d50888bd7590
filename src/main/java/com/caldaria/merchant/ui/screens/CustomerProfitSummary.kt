/*
 * Holds a customer's order totals and derives the unit prices, unit profit and margin from them on
 * each read.
 */
package com.caldaria.merchant.ui.screens

/**
 * 顾客利润统计数据
 */
internal data class CustomerProfitSummary(
    val totalRevenue: Double,
    val totalCost: Double,
    val totalProfit: Double,
    val orderCount: Int,
    val totalQuantity: Double
) {
    /**
     * Zero quantity gives 0.0 here instead of dividing by zero.
     */
    val averageSaleUnitPrice: Double
        get() = if (totalQuantity > 0) totalRevenue / totalQuantity else 0.0

    val averageCostUnitPrice: Double
        get() = if (totalQuantity > 0) totalCost / totalQuantity else 0.0

    val unitProfit: Double
        get() = averageSaleUnitPrice - averageCostUnitPrice

    /**
     * This is a percentage, so a profit of 25 on revenue of 100 gives 25.0.
     */
    val profitMargin: Double
        get() = if (totalRevenue > 0) totalProfit / totalRevenue * 100 else 0.0
}
