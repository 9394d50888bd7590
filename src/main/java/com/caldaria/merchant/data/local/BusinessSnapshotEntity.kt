/*
 * Room table holding one payload string per key, with a checksum and update time. The dataKey
 * property is stored in the scopeKey column.
 */
package com.caldaria.merchant.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "business_snapshots")
data class BusinessSnapshotEntity(
    @PrimaryKey @ColumnInfo(name = "scopeKey") val dataKey: String,
    val payload: String,
    val checksum: String,
    val updatedAt: Long,
)
