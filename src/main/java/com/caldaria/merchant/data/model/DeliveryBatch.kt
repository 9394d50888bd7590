/*
 * Models one numbered shipment of an order, as a data class, and builds example shipments for an
 * order. DeliveryBatch holds the shipment's status, courier, planned and actual times, proofs,
 * batch-level signature fields, warehouse and shipping details. Its later fields take their
 * defaults from earlier ones, so callers can leave them out. getSampleDeliveryBatches returns two
 * fixed batches for the given order id. Their times are offsets from the current clock, so the
 * values differ on each call.
 */
package com.caldaria.merchant.data.model

import java.time.Instant

/**
 * The trailing defaults are set only when an instance is built: batchId, status and assignedDriver
 * copy id, deliveryStatus and deliveryPerson (null becomes ""), and creationTime reads the clock.
 * copy() passes every current value, so copy(deliveryStatus = DELIVERED) leaves status at its old
 * value.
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
    val customerPhone: String = "",
    // Shipping details shown on the delivery record
    val shippingContactInfo: String? = null,
    val shipperIdNumber: String? = null,
    val farmerAccountNumber: String = "",
    val shippingDate: Instant? = null
)

/**
 * 生成订单的示例分批配送数据
 */
fun getSampleDeliveryBatches(orderId: String): List<DeliveryBatch> {
    /**
     * The clock is read once so that every offset shares one base. Batch 1 was due 86400 s (24 h)
     * ago and was delivered 82800 s (23 h) ago. That same instant, in epoch millis, is its proof's
     * uploadTime.
     */
    val now = Instant.now()
    // Batch 2 is still in progress, so it has a null actualDeliveryTime and no proofs. It is due one hour
    // from now.
    return listOf(
        DeliveryBatch(
            id = "batch_${orderId}_1",
            batchNumber = 1,
            orderId = orderId,
            items = listOf(),
            deliveryStatus = DeliveryStatus.DELIVERED,
            deliveryPerson = "张师傅",
            deliveryTime = now.minusSeconds(86400),
            actualDeliveryTime = now.minusSeconds(82800),
            deliveryProofs = listOf(
                DeliveryProof(
                    id = "proof_1",
                    batchId = "batch_${orderId}_1",
                    photoUrl = "https://example.com/proof1.jpg",
                    uploadTime = now.minusSeconds(82800).toEpochMilli(),
                    location = "",
                    note = "商品已送达，客户已签收",
                    type = "签收单"
                )
            ),
            remarks = "第一批次配送，需要冷藏",
            customerPhone = "13800138000",
            vehicleNumber = "蒙A12345",
            destinationAddress = "内蒙古呼和浩特市新城区",
            customerName = "王农户"
        ),
        DeliveryBatch(
            id = "batch_${orderId}_2",
            batchNumber = 2,
            orderId = orderId,
            items = emptyList(),
            deliveryStatus = DeliveryStatus.IN_PROGRESS,
            deliveryPerson = "李师傅",
            deliveryTime = now.plusSeconds(3600),
            actualDeliveryTime = null,
            deliveryProofs = emptyList(),
            customerPhone = "13900139000",
            vehicleNumber = "蒙B54321",
            destinationAddress = "内蒙古呼和浩特市赛罕区",
            customerName = "李农户"
        )
    )
}
