/*
 * Task priority levels, each carrying a display label and a color value.
 */
package com.caldaria.merchant.data.model

enum class TaskPriority(val displayName: String, val color: Long) {
    LOW("低", 0xFF9E9E9E),
    NORMAL("普通", 0xFF4CAF50),
    HIGH("高", 0xFFFF9800),
    URGENT("紧急", 0xFFF44336);

    companion object {
        /**
         * Case-insensitive name match; unrecognized input falls back to NORMAL.
         */
        fun fromString(value: String): TaskPriority =
            entries.find { it.name.equals(value, ignoreCase = true) } ?: NORMAL
    }
}
