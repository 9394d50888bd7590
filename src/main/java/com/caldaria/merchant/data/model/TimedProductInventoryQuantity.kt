package com.caldaria.merchant.data.model

/** 带日期的商品库存数据 */
data class TimedProductInventoryQuantity(
    val productId: String,
    val quantity: Int,
    val occurredAt: Long // 时间戳
)
