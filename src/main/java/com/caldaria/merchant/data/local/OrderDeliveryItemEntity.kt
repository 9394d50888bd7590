/*
 * Room entity for one line item of a delivery batch; rows are indexed by orderId and productId.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "order_delivery_items",
    primaryKeys = ["scopeKey", "batchId", "itemId"],
    indices = [
        Index(value = ["orderId"]),
        Index(value = ["productId"])
    ]
)
data class OrderDeliveryItemEntity(
    val scopeKey: String,
    val orderId: String,
    val batchId: String,
    val itemId: String,
    val position: Int,
    val productId: String,
    val productName: String,
    val price: Double,
    val quantity: Double,
    val unit: String,
    val subTotal: Double,
    val isTemporaryNonStock: Boolean,
)
