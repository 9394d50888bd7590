/*
 * Each constant pairs a display label with a category for grouping; RolePermissions builds the
 * OWNER set from every entry, so a constant added here is granted to OWNER with no further change,
 * while every other role must list it explicitly.
 */
package com.caldaria.merchant.auth.permission

/**
 * All available permissions in the system.
 * Format: CATEGORY_ACTION
 */
enum class Permission(
    val displayName: String,
    val category: PermissionCategory
) {
    // 商品管理
    PRODUCT_VIEW("查看商品", PermissionCategory.PRODUCT),
    PRODUCT_CREATE("添加商品", PermissionCategory.PRODUCT),
    PRODUCT_EDIT("编辑商品", PermissionCategory.PRODUCT),
    /**
     * Only OWNER and MANAGER hold this; WAREHOUSE can create, edit and adjust stock but not
     * delete.
     */
    PRODUCT_DELETE("删除商品", PermissionCategory.PRODUCT),
    PRODUCT_STOCK("调整库存", PermissionCategory.PRODUCT),

    // 客户管理
    CUSTOMER_VIEW("查看客户", PermissionCategory.CUSTOMER),
    CUSTOMER_CREATE("添加客户", PermissionCategory.CUSTOMER),
    CUSTOMER_EDIT("编辑客户", PermissionCategory.CUSTOMER),
    CUSTOMER_DELETE("删除客户", PermissionCategory.CUSTOMER),

    // 订单管理
    ORDER_VIEW("查看订单", PermissionCategory.ORDER),
    ORDER_CREATE("创建订单", PermissionCategory.ORDER),
    ORDER_EDIT("编辑订单", PermissionCategory.ORDER),
    ORDER_DELETE("删除订单", PermissionCategory.ORDER),
    ORDER_RETURN("处理退货", PermissionCategory.ORDER),

    // 配送管理
    DELIVERY_VIEW("查看配送", PermissionCategory.DELIVERY),
    /**
     * The DELIVERY role lacks this, holding only view, update and proof.
     */
    DELIVERY_CREATE("创建配送批次", PermissionCategory.DELIVERY),
    DELIVERY_UPDATE("更新配送状态", PermissionCategory.DELIVERY),
    DELIVERY_PROOF("上传配送凭证", PermissionCategory.DELIVERY),

    // 财务统计
    FINANCE_SALES("查看销售额", PermissionCategory.FINANCE),
    /**
     * Held by OWNER alone, since the manager set omits it.
     */
    FINANCE_PROFIT("查看利润", PermissionCategory.FINANCE),
    FINANCE_EXPORT("导出报表", PermissionCategory.FINANCE),

    // 员工管理
    STAFF_VIEW("查看员工", PermissionCategory.STAFF),
    STAFF_APPROVE("审批员工", PermissionCategory.STAFF),
    STAFF_ROLE("修改职位", PermissionCategory.STAFF),
    STAFF_REMOVE("移除员工", PermissionCategory.STAFF),

    // 系统设置
    SYSTEM_SHOP_INFO("店铺信息", PermissionCategory.SYSTEM),
    SYSTEM_BACKUP("数据备份", PermissionCategory.SYSTEM),
    /**
     * Restore and shop deletion are owner-only; MANAGER gets backup but not restore.
     */
    SYSTEM_RESTORE("数据恢复", PermissionCategory.SYSTEM),
    SYSTEM_DELETE_SHOP("删除店铺", PermissionCategory.SYSTEM)
}
