/*
 * Room entity for one proof photo record of a delivery batch, indexed by orderId and uploadTime.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "order_delivery_proofs",
    primaryKeys = ["scopeKey", "batchId", "proofId"],
    indices = [
        Index(value = ["orderId"]),
        Index(value = ["uploadTime"])
    ]
)
data class OrderDeliveryProofEntity(
    val scopeKey: String,
    val orderId: String,
    val batchId: String,
    val proofId: String,
    val position: Int,
    val photoUrl: String,
    val uploadTime: Long,
    val location: String,
    val note: String?,
    val type: String?,
)
