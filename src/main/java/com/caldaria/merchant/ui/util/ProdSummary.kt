package com.caldaria.merchant.ui.util

/**
 * 商品汇总（用于列表渲染）
 */
data class ProdSummary(
    val name: String,
    val unit: String,
    var qty: Double,
    var amount: Double
)
