package com.caldaria.merchant.data.local

/**
 * Equality covers every field, so a null note differs from an empty one.
 */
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
