/*
 * Describes one delivery task row for Room, keyed by scopeKey plus taskId, so a taskId may appear
 * once under each scopeKey.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The shopId-then-updatedAt index suits queries filtering on shopId and ordering by updatedAt; the
 * other two index single columns.
 */
@Entity(
    tableName = "delivery_tasks",
    primaryKeys = ["scopeKey", "taskId"],
    indices = [
        Index(value = ["shopId", "updatedAt"]),
        Index(value = ["status"]),
        Index(value = ["driverId"])
    ]
)
/**
 * orderIdsJson and batchIdsJson hold id lists as JSON text.
 */
data class DeliveryTaskEntity(
    val scopeKey: String,
    val taskId: String,
    val taskNumber: String,
    val shopId: String,
    val driverId: String?,
    val driverName: String?,
    val driverPhone: String?,
    val customerName: String?,
    val customerPhone: String?,
    val customerAddress: String?,
    val status: String,
    val priority: String,
    val orderIdsJson: String,
    val batchIdsJson: String,
    val scheduledDate: String?,
    val scheduledTime: String?,
    val notes: String,
    val createdAt: Long,
    val publishedAt: Long?,
    val acceptedAt: Long?,
    val completedAt: Long?,
    val updatedAt: Long
)
