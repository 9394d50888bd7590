package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * A product id is unique per scope, and the index serves scoped queries by createdAt.
 */
@Entity(
    tableName = "deleted_product_ids",
    primaryKeys = ["scopeKey", "productId"],
    indices = [
        Index(value = ["scopeKey", "createdAt"])
    ]
)
data class DeletedProductIdEntity(
    val scopeKey: String,
    val productId: String,
    val shopId: String?,
    val userId: String?,
    val createdAt: Long
)
