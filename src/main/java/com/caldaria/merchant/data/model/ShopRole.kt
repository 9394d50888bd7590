/*
 * Defines the five shop roles. Each role carries a label, a description and an ARGB color stored
 * as a Long, which composeColor wraps as a Compose Color.
 */
package com.caldaria.merchant.data.model

import androidx.compose.ui.graphics.Color

/**
 * 店铺角色枚举
 */
enum class ShopRole(
    val displayName: String,
    val description: String,
    val color: Long
) {
    OWNER(
        displayName = "老板",
        description = "店铺创建者，拥有全部权限",
        color = 0xFFFF9800
    ),
    MANAGER(
        displayName = "店长",
        description = "协助管理店铺，大部分权限",
        color = 0xFF2196F3
    ),
    STAFF(
        displayName = "店员",
        description = "负责日常销售工作",
        color = 0xFF4CAF50
    ),
    WAREHOUSE(
        displayName = "库管",
        description = "负责库存管理",
        color = 0xFF9C27B0
    ),
    DELIVERY(
        displayName = "配送员",
        description = "负责商品配送",
        color = 0xFF607D8B
    );

    companion object {
        /**
         * Matches only constant names, ignoring case, and never labels. Unknown input becomes
         * STAFF, whereas ShopOperatorIdentity.parseRole returns null instead.
         */
        fun fromString(value: String): ShopRole {
            return values().find { it.name.equals(value, ignoreCase = true) } ?: STAFF
        }
    }

    val composeColor: Color
        get() = Color(color)
}
