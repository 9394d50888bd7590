package com.caldaria.merchant.data.local

/**
 * Data class equality compares every field, so copies differing only in updatedAt are unequal;
 * order and batch ids are each held as one string.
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
