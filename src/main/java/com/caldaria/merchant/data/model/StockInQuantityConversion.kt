package com.caldaria.merchant.data.model

/**
 * 入库数量换算：把“吨/袋/卷/公斤/数量”等输入换成商品基础库存单位的整数数量。
 */
data class StockInQuantityConversion(
    val quantity: Int,
    val isExact: Boolean,
    val requiredUnitWeightKg: Boolean = false
)
