/*
 * Models a note whose display title falls back to its content when the title is blank.
 */
package com.caldaria.merchant.data.model

data class Note(
    val id: String,
    val title: String,
    val content: String,
    val isPinned: Boolean = false,
    val shopId: String? = null,
    val userId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val isDeleted: Boolean = false,
) {
    val displayTitle: String
        get() = title.ifBlank {
            // Uses at most 24 characters of the first line; blank content yields the placeholder
            // title.
            content.lineSequence().firstOrNull()?.take(24).orEmpty().ifBlank { "未命名笔记" }
        }
}
