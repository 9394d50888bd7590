package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * Each order id is recorded at most once per scope.
 */
@Entity(
    tableName = "deleted_order_ids",
    primaryKeys = ["scopeKey", "orderId"],
    indices = [
        Index(value = ["scopeKey", "createdAt"])
    ]
)
data class DeletedOrderIdEntity(
    val scopeKey: String,
    val orderId: String,
    val shopId: String?,
    val userId: String?,
    val createdAt: Long
)
