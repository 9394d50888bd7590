/*
 * Bundles profit figures, counts, top product and customer lists and chart points; every field
 * defaults to zero or empty, so ProfitDataResult() stands for no data.
 */
package com.caldaria.merchant.ui.screens

data class ProfitDataResult(
    val totalRevenue: Double = 0.0,
    val totalCost: Double = 0.0,
    val totalProfit: Double = 0.0,
    val profitMargin: Double = 0.0,
    val orderCount: Int = 0,
    val growthRate: Double = 0.0,
    val dailyAverage: Double = 0.0,
    val topProducts: List<ProductStat> = emptyList(),
    val topCustomers: List<CustomerStat> = emptyList(),
    val chartData: List<ChartDataPoint> = emptyList()
)
