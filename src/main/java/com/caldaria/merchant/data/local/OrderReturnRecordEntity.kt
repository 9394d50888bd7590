package com.caldaria.merchant.data.local

/**
 * Every field is non-null, and scopeKey counts in equality like any other field.
 */
data class OrderReturnRecordEntity(
    val scopeKey: String,
    val orderId: String,
    val recordId: String,
    val position: Int,
    val createdAt: Long,
    val remark: String
)
