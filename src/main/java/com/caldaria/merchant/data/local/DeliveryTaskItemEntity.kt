/*
 * Defines a Room table of delivery task line items, with each row unique for its scopeKey, taskId
 * and itemKey together.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The taskId and position index serves reading one task's items in position order, and productId
 * has its own index for product lookups.
 */
@Entity(
    tableName = "delivery_task_items",
    primaryKeys = ["scopeKey", "taskId", "itemKey"],
    indices = [
        Index(value = ["taskId", "position"]),
        Index(value = ["productId"])
    ]
)
data class DeliveryTaskItemEntity(
    val scopeKey: String,
    val taskId: String,
    val itemKey: String,
    val position: Int,
    val itemId: String,
    val productId: String,
    val productName: String,
    val quantity: Int,
    val unit: String,
    val price: Double,
    val subTotal: Double,
    val specification: String,
    val weight: Double,
    val imageUrl: String,
)
