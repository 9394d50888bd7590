package com.caldaria.merchant.auth.permission

import com.caldaria.merchant.data.model.ShopRole

/**
 * Mapping of roles to their permitted actions.
 */
object RolePermissions {

    /**
     * Permissions granted to OWNER role (all permissions).
     */
    val ownerPermissions = Permission.entries.toSet()

    /**
     * Permissions granted to MANAGER role.
     */
    val managerPermissions = setOf(
        // 商品管理
        Permission.PRODUCT_VIEW,
        Permission.PRODUCT_CREATE,
        Permission.PRODUCT_EDIT,
        Permission.PRODUCT_DELETE,
        Permission.PRODUCT_STOCK,
        // 客户管理
        Permission.CUSTOMER_VIEW,
        Permission.CUSTOMER_CREATE,
        Permission.CUSTOMER_EDIT,
        Permission.CUSTOMER_DELETE,
        // 订单管理
        Permission.ORDER_VIEW,
        Permission.ORDER_CREATE,
        Permission.ORDER_EDIT,
        Permission.ORDER_DELETE,
        Permission.ORDER_RETURN,
        // 配送管理
        Permission.DELIVERY_VIEW,
        Permission.DELIVERY_CREATE,
        Permission.DELIVERY_UPDATE,
        Permission.DELIVERY_PROOF,
        // 财务统计 (no profit)
        Permission.FINANCE_SALES,
        Permission.FINANCE_EXPORT,
        // 员工管理 (limited)
        Permission.STAFF_VIEW,
        Permission.STAFF_APPROVE,
        // 系统设置 (limited)
        Permission.SYSTEM_SHOP_INFO,
        Permission.SYSTEM_BACKUP
    )

    /**
     * Permissions granted to STAFF role.
     */
    val staffPermissions = setOf(
        // 商品管理 (view only)
        Permission.PRODUCT_VIEW,
        // 客户管理
        Permission.CUSTOMER_VIEW,
        Permission.CUSTOMER_CREATE,
        Permission.CUSTOMER_EDIT,
        // 订单管理 (create and view)
        Permission.ORDER_VIEW,
        Permission.ORDER_CREATE,
        // 配送管理
        Permission.DELIVERY_VIEW,
        Permission.DELIVERY_CREATE,
        Permission.DELIVERY_UPDATE,
        Permission.DELIVERY_PROOF,
        // 财务
        Permission.FINANCE_SALES
    )

    /**
     * Permissions granted to WAREHOUSE role.
     */
    val warehousePermissions = setOf(
        // 商品管理
        Permission.PRODUCT_VIEW,
        Permission.PRODUCT_CREATE,
        Permission.PRODUCT_EDIT,
        Permission.PRODUCT_STOCK,
        // 配送管理
        Permission.DELIVERY_VIEW,
        Permission.DELIVERY_CREATE,
        Permission.DELIVERY_UPDATE,
        Permission.DELIVERY_PROOF
    )

    /**
     * Permissions granted to DELIVERY role.
     */
    val deliveryPermissions = setOf(
        // 配送管理
        Permission.DELIVERY_VIEW,
        Permission.DELIVERY_UPDATE,
        Permission.DELIVERY_PROOF
    )

    /**
     * Get all permissions for a given role.
     */
    fun getPermissions(role: ShopRole): Set<Permission> = when (role) {
        // OWNER maps to Permission.entries, so any new Permission is granted to the owner
        // automatically. Other roles need it added to their set.
        ShopRole.OWNER -> ownerPermissions
        // MANAGER holds 24 of the 29 permissions. It lacks FINANCE_PROFIT, STAFF_ROLE,
        // STAFF_REMOVE, SYSTEM_RESTORE and SYSTEM_DELETE_SHOP.
        ShopRole.MANAGER -> managerPermissions
        // STAFF holds 11 permissions and cannot edit products or delete customers or orders.
        ShopRole.STAFF -> staffPermissions
        // WAREHOUSE has no customer, order or finance permissions, and cannot delete products.
        ShopRole.WAREHOUSE -> warehousePermissions
        // DELIVERY cannot create batches. The when has no else branch, so a new ShopRole fails to
        // compile until it is mapped here.
        ShopRole.DELIVERY -> deliveryPermissions
    }

    /**
     * Check if a role has a specific permission.
     */
    fun hasPermission(role: ShopRole, permission: Permission): Boolean {
        // This reads only the fixed role sets and never PermissionChecker's current state.
        return getPermissions(role).contains(permission)
    }

    /**
     * Check if a role has any of the specified permissions.
     */
    fun hasAnyPermission(role: ShopRole, vararg permissions: Permission): Boolean {
        val perms = getPermissions(role)
        // With no permissions given, this returns false.
        return permissions.any { it in perms }
    }

    /**
     * Check if a role has all of the specified permissions.
     */
    fun hasAllPermissions(role: ShopRole, vararg permissions: Permission): Boolean {
        val perms = getPermissions(role)
        // With no permissions given, this returns true.
        return permissions.all { it in perms }
    }
}
