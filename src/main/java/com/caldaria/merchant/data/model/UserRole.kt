package com.caldaria.merchant.data.model

/**
 * User.role defaults to USER, so ADMIN and DELIVERY must be assigned explicitly.
 */
enum class UserRole {
    ADMIN,    // 管理员
    USER,     // 普通用户
    DELIVERY  // 配送员
}
