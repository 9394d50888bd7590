package com.caldaria.merchant.data.model

/**
 * 销售汇总数据
 */
data class SalesSummary(
    val totalSales: Double,           // 总销售额
    val totalOrders: Int,            // 总订单数
    val avgOrderValue: Double,       // 平均客单价
    val completionRate: Double,      // 订单完成率
    val growth: Double               // 增长率
)
