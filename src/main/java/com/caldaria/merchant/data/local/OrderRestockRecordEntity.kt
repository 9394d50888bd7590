/*
 * Room table of restock records per order, sharing its scopeKey, orderId and recordId columns with
 * order_restock_items rows.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * createdAt is indexed, while position is stored without being part of the key.
 */
@Entity(
    tableName = "order_restock_records",
    primaryKeys = ["scopeKey", "orderId", "recordId"],
    indices = [
        Index(value = ["createdAt"])
    ]
)
data class OrderRestockRecordEntity(
    val scopeKey: String,
    val orderId: String,
    val recordId: String,
    val position: Int,
    val createdAt: Long,
)
