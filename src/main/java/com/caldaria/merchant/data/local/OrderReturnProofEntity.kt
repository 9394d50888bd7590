package com.caldaria.merchant.data.local

/**
 * Equality and hashCode cover every field, including scopeKey, note and uploadTime.
 */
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
