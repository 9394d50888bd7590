/*
 * Task status values, each pairing a display label with a color value.
 */
package com.caldaria.merchant.data.model

/** 任务状态 */
enum class TaskStatus(val displayName: String, val color: Long) {
    DRAFT("草稿", 0xFF9E9E9E),
    PUBLISHED("已发布", 0xFF2196F3),
    ACCEPTED("已接单", 0xFF03A9F4),
    IN_PROGRESS("配送中", 0xFFFF9800),
    COMPLETED("已完成", 0xFF4CAF50),
    CANCELLED("已取消", 0xFFF44336);

    companion object {
        /**
         * Case-insensitive name match, so "in_progress" yields IN_PROGRESS; anything unrecognized
         * becomes DRAFT.
         */
        fun fromString(value: String): TaskStatus =
            entries.find { it.name.equals(value, ignoreCase = true) } ?: DRAFT
    }
}
