/*
 * Holds one proof image for a task: a required local imageUri, an optional imageUrl, and the
 * optional uploader and location.
 */
package com.caldaria.merchant.data.model

import java.util.UUID

/**
 * Each construction without explicit values gets a fresh random id and the current time.
 */
data class TaskDeliveryProof(
    val id: String = UUID.randomUUID().toString(),
    val taskId: String,
    val type: DeliveryProofType = DeliveryProofType.DELIVERY_PHOTO,
    val imageUri: String,
    val imageUrl: String? = null,
    val description: String = "",
    val uploadedBy: String? = null,
    val uploadedByName: String? = null,
    val location: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
