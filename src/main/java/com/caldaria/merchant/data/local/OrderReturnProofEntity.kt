/*
 * Room entity for one photo proof attached to a return record.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity

/**
 * Position is not in the key, so two proofs may share it.
 */
@Entity(
    tableName = "order_return_proofs",
    primaryKeys = ["scopeKey", "orderId", "recordId", "proofId"]
)
data class OrderReturnProofEntity(
    val scopeKey: String,
    val orderId: String,
    val recordId: String,
    val proofId: String,
    val position: Int,
    val photoUrl: String,
    val uploadTime: Long,
    val note: String
)
