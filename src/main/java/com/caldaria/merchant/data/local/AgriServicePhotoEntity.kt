package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * 服务记录照片。
 */
@Entity(
    tableName = "agri_service_photos",
    primaryKeys = ["scopeKey", "caseId", "recordId", "photoId"],
    indices = [
        Index(value = ["recordId", "position"]),
        Index(value = ["uploadState"]),
        Index(value = ["isDeleted"])
    ]
)
data class AgriServicePhotoEntity(
    val scopeKey: String,
    val caseId: String,
    val recordId: String,
    val photoId: String,
    val position: Int,
    val url: String,
    val capturedAtDevice: Long,
    val receivedAtServer: Long?,
    val address: String,
    val addressSource: String,
    val latitude: Double?,
    val longitude: Double?,
    val coordinateType: String,
    val localUri: String?,
    val uploadState: String,
    val isDeleted: Boolean,
    val stage: String
)
