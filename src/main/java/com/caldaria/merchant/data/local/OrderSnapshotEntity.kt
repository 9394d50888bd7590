package com.caldaria.merchant.data.local

/**
 * Equality compares the whole frozenOrderJson string as well as checksum and version.
 */
data class OrderSnapshotEntity(
    val scopeKey: String,
    val orderId: String,
    val snapshotId: String,
    val version: Int,
    val createdAt: Long,
    val reason: String,
    val operatorName: String,
    val frozenOrderJson: String,
    val checksum: String
)
