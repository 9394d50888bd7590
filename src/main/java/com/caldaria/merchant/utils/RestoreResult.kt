package com.caldaria.merchant.utils

/**
 * 恢复结果
 */
data class RestoreResult(
    val success: Boolean,
    val message: String,
    val productCount: Int = 0,
    val orderCount: Int = 0,
    val customerCount: Int = 0
)
