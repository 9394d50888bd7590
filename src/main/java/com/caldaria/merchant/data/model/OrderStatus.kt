/*
 * Order lifecycle states; displayName maps each to its Chinese label through an exhaustive when,
 * so a new constant needs a branch.
 */
package com.caldaria.merchant.data.model

enum class OrderStatus {
    PENDING,    // 待处理
    PROCESSING, // 处理中
    SHIPPING,   // 配送中
    COMPLETED,  // 已完成
    CANCELLED,  // 已取消
    RETURNED;    // 已退货

    val displayName: String get() = when (this) {
        PENDING -> "待处理"
        PROCESSING -> "处理中"
        SHIPPING -> "配送中"
        COMPLETED -> "已完成"
        CANCELLED -> "已取消"
        RETURNED -> "已退货"
    }
}
