package com.caldaria.merchant.data.local

/**
 * 服务记录投入品使用信息。
 */
data class AgriServiceProductUsageEntity(
    val scopeKey: String,
    val caseId: String,
    val recordId: String,
    val usageKind: String,
    val usageId: String,
    val position: Int,
    val productId: String,
    val productName: String,
    val quantity: Double?,
    val unit: String,
    val dosage: String,
    val waterVolume: String,
    val serviceArea: String,
    val applicationMethod: String,
    val batchNumber: String,
    val safetyIntervalDays: Int?,
    val notes: String,
    val stockRecordId: String?
)
