/*
 * Enum of VIP levels; a level's tag is the value stored in the customer's tags.
 */
package com.caldaria.merchant.data.model

/** 客户会员等级；等级以客户标签保存。 */
enum class CustomerVipLevel(val level: Int, val tag: String, val displayName: String) {
    NONE(0, "", "普通客户"),
    VIP1(1, "VIP1", "VIP1"),
    VIP2(2, "VIP2", "VIP2"),
    VIP3(3, "VIP3", "VIP3"),
    ;

    companion object {
        /**
         * Any unknown level number falls back to NONE.
         */
        fun fromLevel(level: Int): CustomerVipLevel = entries.firstOrNull { it.level == level } ?: NONE
    }
}
