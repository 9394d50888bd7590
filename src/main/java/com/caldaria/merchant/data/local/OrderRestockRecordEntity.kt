package com.caldaria.merchant.data.local

/**
 * Generated equality compares only these five fields; no item list is held here.
 */
data class OrderRestockRecordEntity(
    val scopeKey: String,
    val orderId: String,
    val recordId: String,
    val position: Int,
    val createdAt: Long,
)
