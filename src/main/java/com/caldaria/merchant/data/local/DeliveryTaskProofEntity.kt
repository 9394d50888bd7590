package com.caldaria.merchant.data.local

/**
 * imageUri is required, while imageUrl, uploader fields and location may be null.
 */
data class DeliveryTaskProofEntity(
    val scopeKey: String,
    val taskId: String,
    val proofId: String,
    val position: Int,
    val type: String,
    val imageUri: String,
    val imageUrl: String?,
    val description: String,
    val uploadedBy: String?,
    val uploadedByName: String?,
    val location: String?,
    val createdAt: Long,
)
