package com.caldaria.merchant.data.local

/**
 * Equality includes attempts and lastError, so retry state affects comparisons.
 */
data class SyncOutboxEntity(
    val scopeKey: String,
    val entityType: String,
    val entityId: String,
    val entityName: String,
    val shopId: String?,
    val userId: String?,
    val entityUpdatedAt: Long,
    val attempts: Int,
    val lastError: String?,
    val lastAttemptAt: Long?
)
