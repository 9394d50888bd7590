/*
 * Defines the Room table of order line items, where each row is one item of one order within a
 * scope.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key lets one itemId repeat across orders and scopes. The orderId and productId
 * indices serve lookups by order or by product.
 */
@Entity(
    tableName = "order_items",
    primaryKeys = ["scopeKey", "orderId", "itemId"],
    indices = [
        Index(value = ["orderId"]),
        Index(value = ["productId"])
    ]
)
data class OrderItemEntity(
    val scopeKey: String,
    val orderId: String,
    val itemId: String,
    val position: Int,
    val productId: String,
    val productName: String,
    val price: Double,
    val quantity: Double,
    val unit: String,
    val subTotal: Double,
    val isTemporaryNonStock: Boolean,
    val specification: String?,
    val manufacturer: String?,
    val applicationScope: String?,
    val sourceRowNumber: Int?,
)
