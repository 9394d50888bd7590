/*
 * Defines the Room table of sync outbox entries, which tracks attempt count, last error and last
 * attempt time.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity

/**
 * Because of the three-part key, a second entry for the same entity type and id in one scope
 * cannot coexist with the first.
 */
@Entity(tableName = "sync_outbox", primaryKeys = ["scopeKey", "entityType", "entityId"])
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
