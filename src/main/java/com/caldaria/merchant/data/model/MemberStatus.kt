/*
 * Member states with display names; fromString matches names case-insensitively and falls back to
 * PENDING.
 */
package com.caldaria.merchant.data.model

// ========== 成员状态 ==========
enum class MemberStatus(val displayName: String) {
    PENDING("待审批"),
    APPROVED("已通过"),
    REJECTED("已拒绝"),
    DISABLED("已禁用");
    
    companion object {
        fun fromString(value: String): MemberStatus = entries.find { it.name.equals(value, true) } ?: PENDING
    }
}
