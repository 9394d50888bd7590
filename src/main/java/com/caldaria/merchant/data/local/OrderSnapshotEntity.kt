/*
 * Room entity for a frozen JSON copy of an order.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * Version is not in the key, so one order may hold several snapshots with the same version.
 */
@Entity(
    tableName = "order_snapshots",
    primaryKeys = ["scopeKey", "orderId", "snapshotId"],
    indices = [
        Index(value = ["createdAt"])
    ]
)
data class OrderSnapshotEntity(
    val scopeKey: String,
    val orderId: String,
    val snapshotId: String,
    val version: Int,
    val createdAt: Long,
    val reason: String,
    val operatorName: String,
    val frozenOrderJson: String,
    val checksum: String
)
