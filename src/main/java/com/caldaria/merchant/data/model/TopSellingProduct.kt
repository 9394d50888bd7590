/*
 * Sales ranking entry holding a product's sales amount, count and growth rate.
 */
package com.caldaria.merchant.data.model

data class TopSellingProduct(
    val id: String,
    val name: String,
    val category: String,
    val salesAmount: Double,
    val salesCount: Int,
    val growth: Double // 增长率
)
