/*
 * Defines the Room notes table, keyed by scopeKey plus noteId so a noteId is unique only within a
 * scope, and indexed by shop with updatedAt, by user and by isDeleted.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "notes",
    primaryKeys = ["scopeKey", "noteId"],
    indices = [
        Index(value = ["shopId", "updatedAt"]),
        Index(value = ["userId"]),
        Index(value = ["isDeleted"])
    ]
)
data class NoteEntity(
    val scopeKey: String,
    val noteId: String,
    val title: String,
    val content: String,
    val isPinned: Boolean,
    val shopId: String?,
    val userId: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val isDeleted: Boolean
)
