/*
 * Exposes the role and permission state held by PermissionChecker to Compose screens as flows.
 * Role flags are mirrored into local state flows by coroutines started in viewModelScope, while
 * permission checks are derived on each call by mapping the shared permission set. Refresh
 * requests are passed on to the checker.
 */
package com.caldaria.merchant.auth.permission

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldaria.merchant.data.model.ShopRole
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * 权限 ViewModel
 *
 * 用于在 Compose UI 中管理权限状态。
 */
@HiltViewModel
class PermissionViewModel @Inject constructor(
    private val permissionChecker: PermissionChecker
) : ViewModel() {

    /**
     * 当前用户角色
     */
    val currentRole: StateFlow<ShopRole?> = permissionChecker.currentRole

    /**
     * 当前用户权限集合
     */
    val currentPermissions: StateFlow<Set<Permission>> = permissionChecker.currentPermissions

    /**
     * 是否为店长或老板
     */
    val isManager: StateFlow<Boolean> = MutableStateFlow(false).apply {
        // Starts as false until the collector sees the first role, and the mirroring stops when
        // the ViewModel is cleared. A null role yields false.
        viewModelScope.launch {
            permissionChecker.currentRole.collect { role ->
                value = role == ShopRole.OWNER || role == ShopRole.MANAGER
            }
        }
    }

    /**
     * 是否为老板
     */
    val isOwner: StateFlow<Boolean> = MutableStateFlow(false).apply {
        // Same pattern as isManager, but true only for OWNER.
        viewModelScope.launch {
            permissionChecker.currentRole.collect { role ->
                value = role == ShopRole.OWNER
            }
        }
    }

    /**
     * 检查是否拥有指定权限
     *
     * @param permission 权限
     * @return 是否有权限的 Flow
     */
    fun hasPermission(permission: Permission): Flow<Boolean> {
        // Each call builds a new flow that re-evaluates whenever the permission set changes.
        return currentPermissions.map { permissions -> permission in permissions }
    }

    /**
     * 检查是否拥有指定权限之一
     *
     * @param permissions 权限列表
     * @return 是否有任一权限的 Flow
     */
    fun hasAnyPermission(permissions: List<Permission>): Flow<Boolean> {
        // An empty list gives false.
        return currentPermissions.map { userPermissions ->
            permissions.any { it in userPermissions }
        }
    }

    /**
     * 检查是否拥有所有指定权限
     *
     * @param permissions 权限列表
     * @return 是否有所有权限的 Flow
     */
    fun hasAllPermissions(permissions: List<Permission>): Flow<Boolean> {
        // An empty list gives true, since all holds vacuously.
        return currentPermissions.map { userPermissions ->
            permissions.all { it in userPermissions }
        }
    }

    /**
     * 刷新权限
     */
    fun refreshPermissions() {
        // Returns at once; the refresh runs in viewModelScope and is cancelled if the ViewModel is
        // cleared.
        viewModelScope.launch {
            permissionChecker.refreshPermissions()
        }
    }

    /**
     * 获取当前角色显示名称
     */
    fun getCurrentRoleDisplayName(): String? {
        // Returns a one-time value rather than a flow, so callers must call it again to see a
        // later role change.
        return permissionChecker.getCurrentRoleDisplayName()
    }
}
