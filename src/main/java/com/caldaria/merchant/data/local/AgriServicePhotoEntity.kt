package com.caldaria.merchant.data.local

/**
 * 服务记录照片。
 */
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
