package com.caldaria.merchant.data.model

import java.time.Instant

/**
 * 生成订单的示例分批配送数据
 */
fun getSampleDeliveryBatches(orderId: String): List<DeliveryBatch> {
    // One shared instant keeps every sample time consistent. Batch 1 was due 24 h (86400 s) ago
    // and delivered 23 h (82800 s) ago. Its proof uses that same moment, in epoch millis.
    val now = Instant.now()
    // Batch 2 is still in progress, so it has a null actualTime and no proofs. It is due one hour
    // from now.
    return listOf(
        DeliveryBatch(
            id = "batch_${orderId}_1",
            batchNumber = 1,
            orderId = orderId,
            items = listOf(),
            status = DeliveryStatus.DELIVERED,
            driverName = "张师傅",
            scheduledTime = now.minusSeconds(86400),
            actualTime = now.minusSeconds(82800),
            proofs = listOf(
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
            notes = "第一批次配送，需要冷藏",
            phone = "13800138000",
            licensePlate = "蒙A12345",
            currentLocation = "内蒙古呼和浩特市新城区",
            recipientName = "王农户"
        ),
        DeliveryBatch(
            id = "batch_${orderId}_2",
            batchNumber = 2,
            orderId = orderId,
            items = emptyList(),
            status = DeliveryStatus.IN_PROGRESS,
            driverName = "李师傅",
            scheduledTime = now.plusSeconds(3600),
            actualTime = null,
            proofs = emptyList(),
            phone = "13900139000",
            licensePlate = "蒙B54321",
            currentLocation = "内蒙古呼和浩特市赛罕区",
            recipientName = "李农户"
        )
    )
}
