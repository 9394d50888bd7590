package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The key/value table that version 1 of the database already holds; no migration creates or
 * changes it.
 */
@Entity(tableName = "local_data")
data class LocalDataEntity(
    @PrimaryKey val key: String,
    val value: String
)
