package com.caldaria.merchant.data.model

import java.time.Instant

/**
 * status, batchId and assignedDriver copy their sources only at construction; copy(deliveryStatus
 * = x) keeps the old status unless passed too. creationTime defaults to construction time, so
 * equal-looking batches built at different moments compare unequal.
 */
data class DeliveryBatch(
    val id: String,
    val batchNumber: Int,
    val orderId: String,
    val items: List<OrderItem>,
    val deliveryStatus: DeliveryStatus,
    val deliveryPerson: String?,
    val deliveryTime: Instant?,
    val actualDeliveryTime: Instant?,
    val deliveryProofs: List<DeliveryProof> = emptyList(),
    val remarks: String = "",
    val deliveryRemarks: String = "",
    val taskId: String? = null,
    // 批次级签字
    val signatureImageUrl: String? = null,
    val signatureSignedAt: Long? = null,
    val signatureSignerName: String? = null,
    val signaturePhoneSuffix: String? = null,
    val signatureSource: String? = null,
    val warehouseId: String? = null,
    val warehouseName: String? = null,
    // Additional fields, defaulting to the values above where they overlap
    val batchId: String = id,
    val status: DeliveryStatus = deliveryStatus,
    val assignedDriver: String = deliveryPerson ?: "",
    val vehicleNumber: String = "",
    val creationTime: Instant = Instant.now(),
    val destinationAddress: String = "",
    val customerName: String = "",
    val customerPhone: String = ""
)
