package com.caldaria.merchant.service

/**
 * One Baidu location fix: bd09ll coordinates, the reverse-geocoded address (blank when Baidu gave
 * none) and the accuracy radius in metres.
 */
data class FieldLocationResult(
    val latitude: Double,
    val longitude: Double,
    val detailedAddress: String,
    val locationDescribe: String,
    val radiusMeters: Float,
)
