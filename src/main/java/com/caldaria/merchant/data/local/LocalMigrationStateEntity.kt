/*
 * Defines a Room table row holding a migration id, its completion time and a source count.
 */
package com.caldaria.merchant.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The migrationId property is stored in the primary-key column named "id", so each id appears at
 * most once.
 */
@Entity(tableName = "local_migration_state")
data class LocalMigrationStateEntity(
    @PrimaryKey @ColumnInfo(name = "id") val migrationId: String,
    val completedAt: Long,
    val sourceCount: Int,
)
