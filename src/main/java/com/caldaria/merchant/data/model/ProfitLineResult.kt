package com.caldaria.merchant.data.model

/**
 * 单条明细在利润汇总中的结果。
 * included=false 表示该商品尚无入库记录，无法计算利润。
 */
data class ProfitLineResult(
    val amount: Double,
    val included: Boolean,
    val hint: String? = null
)
