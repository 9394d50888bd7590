package com.caldaria.merchant.data.local

/**
 * Payload is stored as one string, with its checksum kept alongside it.
 */
data class BusinessSnapshotEntity(
    val dataKey: String,
    val payload: String,
    val checksum: String,
    val updatedAt: Long,
)
