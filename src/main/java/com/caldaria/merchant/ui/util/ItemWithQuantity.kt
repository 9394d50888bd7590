package com.caldaria.merchant.ui.util

/**
 * 商品及数量（用于未配送商品统计）
 */
data class ItemWithQuantity(
    val productId: String,
    val productName: String,
    var quantity: Double,
    val unit: String
)
