package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * A product id is recorded at most once, across all scopes (unique index on productId).
 */
@Entity(
    tableName = "deleted_product_ids",
    primaryKeys = ["scopeKey", "productId"],
    indices = [
        Index(value = ["productId"], unique = true),
        Index(value = ["shopId"])
    ]
)
data class DeletedProductIdEntity(
    val scopeKey: String,
    val productId: String,
    val shopId: String?,
    val userId: String?,
    val createdAt: Long
)
