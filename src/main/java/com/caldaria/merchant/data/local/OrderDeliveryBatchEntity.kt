/*
 * Defines a Room table holding one row per delivery batch of an order, with its delivery state,
 * signature details and customer information flattened into columns.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key lets one batchId appear under several scopeKey values. The
 * orderId-then-position index can serve lookups of an order's batches in position order.
 */
@Entity(
    tableName = "order_delivery_batches",
    primaryKeys = ["scopeKey", "batchId"],
    indices = [
        Index(value = ["orderId", "position"]),
        Index(value = ["taskId"]),
        Index(value = ["deliveryStatus"])
    ]
)
/**
 * Nullable columns may be left empty; the non-null Strings always need a value.
 */
data class OrderDeliveryBatchEntity(
    val scopeKey: String,
    val batchId: String,
    val orderId: String,
    val position: Int,
    val batchNumber: Int,
    val deliveryStatus: String,
    val status: String,
    val deliveryPerson: String?,
    val deliveryTime: Long?,
    val actualDeliveryTime: Long?,
    val remarks: String,
    val deliveryRemarks: String,
    val taskId: String?,
    val signatureImageUrl: String?,
    val signatureSignedAt: Long?,
    val signatureSignerName: String?,
    val signaturePhoneSuffix: String?,
    val signatureSource: String?,
    val compatibilityBatchId: String,
    val assignedDriver: String,
    val vehicleNumber: String,
    val creationTime: Long,
    val destinationAddress: String,
    val customerName: String,
    val customerPhone: String
)
