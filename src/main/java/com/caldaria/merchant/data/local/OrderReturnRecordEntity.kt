/*
 * Room entity for the header of one order return.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * Item and proof rows carry this same three-column key, with no declared foreign key.
 */
@Entity(
    tableName = "order_return_records",
    primaryKeys = ["scopeKey", "orderId", "recordId"],
    indices = [
        Index(value = ["createdAt"])
    ]
)
data class OrderReturnRecordEntity(
    val scopeKey: String,
    val orderId: String,
    val recordId: String,
    val position: Int,
    val createdAt: Long,
    val remark: String
)
