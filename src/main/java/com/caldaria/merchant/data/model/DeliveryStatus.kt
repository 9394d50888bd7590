/*
 * Enumerates delivery states, each with a Chinese label from displayName.
 */
package com.caldaria.merchant.data.model

// 配送状态
enum class DeliveryStatus {
    PENDING,      // 待配送
    IN_PROGRESS,  // 配送中
    DELIVERED,    // 已配送
    CANCELLED;    // 已取消

    val displayName: String
        get() = when (this) {
            PENDING -> "待配送"
            IN_PROGRESS -> "配送中"
            DELIVERED -> "已配送"
            CANCELLED -> "已取消"
        }
}
