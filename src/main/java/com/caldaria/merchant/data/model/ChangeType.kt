/*
 * Maps stored string codes to change-type constants, each carrying a display label.
 */
package com.caldaria.merchant.data.model

/**
 * 修改类型
 */
enum class ChangeType(val value: String, val displayName: String) {
    ROLE("role", "职位变更"),
    PERSONAL_INFO("personal_info", "个人信息"),
    BOTH("both", "职位和信息");

    companion object {
        fun fromString(value: String): ChangeType {
            // Any unmatched code falls back to PERSONAL_INFO.
            return entries.find { it.value == value } ?: PERSONAL_INFO
        }
    }
}
