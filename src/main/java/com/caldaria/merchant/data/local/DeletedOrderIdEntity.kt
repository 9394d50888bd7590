package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * Each order id is recorded at most once, across all scopes (unique index on orderId).
 */
@Entity(
    tableName = "deleted_order_ids",
    primaryKeys = ["scopeKey", "orderId"],
    indices = [
        Index(value = ["orderId"], unique = true),
        Index(value = ["shopId"])
    ]
)
data class DeletedOrderIdEntity(
    val scopeKey: String,
    val orderId: String,
    val shopId: String?,
    val userId: String?,
    val createdAt: Long
)
