package com.caldaria.merchant.data.model

/**
 * 分类销售数据
 */
data class CategorySales(
    val category: String,
    val amount: Double,
    val percentage: Double,
    val count: Int
)
