package com.caldaria.merchant.data.local

/**
 * Flat note row; pinning and deletion are stored as Boolean flags.
 */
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
