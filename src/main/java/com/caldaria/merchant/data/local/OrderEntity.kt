/*
 * Defines the Room row stored in the orders table, holding order, customer, payment, import and
 * deletion data as flat columns, with operation logs kept as one JSON text column.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key lets one orderId appear once per scopeKey; the shopId-then-updatedAt index
 * suits per-shop queries ordered by update time.
 */
@Entity(
    tableName = "orders",
    primaryKeys = ["scopeKey", "orderId"],
    indices = [
        Index(value = ["shopId", "updatedAt"]),
        Index(value = ["userId"]),
        Index(value = ["orderNumber"]),
        Index(value = ["customerId"]),
        Index(value = ["isDeleted"])
    ]
)
/**
 * operationLogsJson defaults to an empty JSON array when no logs are given.
 */
data class OrderEntity(
    val scopeKey: String,
    val orderId: String,
    val orderNumber: String,
    val customerId: String,
    val customerName: String,
    val customerPhone: String,
    val address: String,
    val totalAmount: Double,
    val status: String,
    val createdAt: Long,
    val updatedAt: Long?,
    val remarks: String,
    val paymentStatus: String,
    val paymentMethod: String,
    val storeName: String,
    val payStatus: Boolean,
    val paidAmount: Double?,
    val sourceSystem: String?,
    val externalOrderNumber: String?,
    val importBatchId: String?,
    val financialVerificationStatus: String?,
    val affectsInventory: Boolean,
    val legacyEmptyDocument: Boolean,
    val shopId: String?,
    val userId: String?,
    val isDeleted: Boolean,
    val operationLogsJson: String = "[]"
)
