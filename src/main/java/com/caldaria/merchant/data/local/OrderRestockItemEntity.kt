/*
 * Room table of line items for restock records, one row per numbered position within a record.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity

/**
 * Because position is part of the key, one record may list the same orderItemId at several
 * positions.
 */
@Entity(
    tableName = "order_restock_items",
    primaryKeys = ["scopeKey", "orderId", "recordId", "position"]
)
data class OrderRestockItemEntity(
    val scopeKey: String,
    val orderId: String,
    val recordId: String,
    val position: Int,
    val orderItemId: String,
    val productName: String,
    val quantity: Double,
    val unit: String,
    val price: Double,
)
