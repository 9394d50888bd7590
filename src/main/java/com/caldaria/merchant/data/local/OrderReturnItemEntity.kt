/*
 * Room entity for one line of a return record.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity

/**
 * Position in the key lets one return repeat an orderItemId.
 */
@Entity(
    tableName = "order_return_items",
    primaryKeys = ["scopeKey", "orderId", "recordId", "position"]
)
data class OrderReturnItemEntity(
    val scopeKey: String,
    val orderId: String,
    val recordId: String,
    val position: Int,
    val orderItemId: String,
    val productName: String,
    val quantity: Double,
    val unit: String
)
