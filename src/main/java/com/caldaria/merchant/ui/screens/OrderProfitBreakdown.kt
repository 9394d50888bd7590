/*
 * Rolls the line details of one order up into totals and quantity-weighted average prices,
 * recomputed on each access; an empty item list yields zeros.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Order

internal data class OrderProfitBreakdown(
    val order: Order,
    val items: List<OrderItemProfitDetail>
) {
    val totalRevenue: Double get() = items.sumOf { it.revenue }
    val totalCost: Double get() = items.sumOf { it.cost }
    val totalProfit: Double get() = totalRevenue - totalCost
    val totalQuantity: Double get() = items.sumOf { it.quantity }
    /**
     * Weighted by quantity, so lines of 2 at 5.0 and 3 at 10.0 give 40.0 / 5 = 8.0; a zero total
     * returns 0.0 rather than NaN.
     */
    val averageSaleUnitPrice: Double get() = if (totalQuantity > 0) totalRevenue / totalQuantity else 0.0
    val averageCostUnitPrice: Double get() = if (totalQuantity > 0) totalCost / totalQuantity else 0.0
    /**
     * Equals totalProfit / totalQuantity whenever that quantity is positive.
     */
    val unitProfit: Double get() = averageSaleUnitPrice - averageCostUnitPrice
}
