package com.caldaria.merchant.data.local

/**
 * Record of a completed migration; equality compares all three fields.
 */
data class LocalMigrationStateEntity(
    val migrationId: String,
    val completedAt: Long,
    val sourceCount: Int,
)
