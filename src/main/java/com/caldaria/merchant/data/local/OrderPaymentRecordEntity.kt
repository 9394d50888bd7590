/*
 * Room table of payment records per order, where each row carries an isDeleted flag alongside its
 * creation and update timestamps.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The key is scope, order and record id together; separate indexes on occurredAt and isDeleted
 * serve time-ordered and flag-filtered queries.
 */
@Entity(
    tableName = "order_payment_records",
    primaryKeys = ["scopeKey", "orderId", "recordId"],
    indices = [
        Index(value = ["occurredAt"]),
        Index(value = ["isDeleted"])
    ]
)
data class OrderPaymentRecordEntity(
    val scopeKey: String,
    val orderId: String,
    val recordId: String,
    val type: String,
    val amount: Double,
    val paymentMethod: String,
    val occurredAt: Long,
    val note: String,
    val proofUrl: String?,
    val operatorId: String?,
    val operatorName: String,
    val createdAt: Long,
    val updatedAt: Long,
    val isDeleted: Boolean,
)
