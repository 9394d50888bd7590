package com.caldaria.merchant.auth.permission

/**
 * Category of permissions for grouping in UI
 */
enum class PermissionCategory(val displayName: String) {
    /**
     * Every Permission constant names exactly one of these categories.
     */
    PRODUCT("商品管理"),
    CUSTOMER("客户管理"),
    ORDER("订单管理"),
    DELIVERY("配送管理"),
    FINANCE("财务统计"),
    STAFF("员工管理"),
    SYSTEM("系统设置")
}
