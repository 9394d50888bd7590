/*
 * Room entity marking a stock record id as a pending delete, with at most one row per scope and
 * record.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity

@Entity(
    tableName = "pending_stock_record_deletes",
    primaryKeys = ["scopeKey", "recordId"]
)
data class PendingStockRecordDeleteEntity(
    val scopeKey: String,
    val recordId: String,
    val createdAt: Long
)
