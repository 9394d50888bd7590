package com.caldaria.merchant.data.local

/**
 * Two entries with the same recordId but a different createdAt or scopeKey are unequal.
 */
data class PendingStockRecordDeleteEntity(
    val scopeKey: String,
    val recordId: String,
    val createdAt: Long
)
