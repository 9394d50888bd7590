package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * 服务记录投入品使用信息。
 */
@Entity(
    tableName = "agri_service_product_usages",
    primaryKeys = ["scopeKey", "caseId", "recordId", "usageKind", "usageId"],
    indices = [
        Index(value = ["recordId", "usageKind", "position"]),
        Index(value = ["productId"])
    ]
)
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
