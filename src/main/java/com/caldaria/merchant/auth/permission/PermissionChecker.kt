package com.caldaria.merchant.auth.permission

import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.model.ShopRole
import com.caldaria.merchant.data.repository.ShopMemberRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Reactive permission checker that tracks current user's role and permissions.
 */
@Singleton
class PermissionChecker @Inject constructor(
    private val authRepository: AuthRepository,
    private val shopMemberRepository: ShopMemberRepository
) {
    private val _currentRole = MutableStateFlow<ShopRole?>(null)
    val currentRole: StateFlow<ShopRole?> = _currentRole.asStateFlow()

    private val _currentPermissions = MutableStateFlow<Set<Permission>>(emptySet())
    val currentPermissions: StateFlow<Set<Permission>> = _currentPermissions.asStateFlow()

    /**
     * Refresh current user's role and permissions.
     * Leaves the current state untouched when no user is signed in.
     */
    suspend fun refreshPermissions() {
        // With no signed-in user this returns before touching state, so the previous role and
        // permissions stay until clear() runs.
        val userId = authRepository.getCurrentUserId() ?: return

        // A failed lookup also empties role and permissions, so an error denies access rather than
        // keeping the last grants.
        shopMemberRepository.getMemberByUserId(userId).fold(
            onSuccess = { member ->
                if (member != null && member.isApproved()) {
                    // Role and permissions are two separate flow updates, so a collector can
                    // briefly see the new role with the old permissions.
                    _currentRole.value = member.role
                    _currentPermissions.value = RolePermissions.getPermissions(member.role)
                } else {
                    _currentRole.value = null
                    _currentPermissions.value = emptySet()
                }
            },
            onFailure = {
                _currentRole.value = null
                _currentPermissions.value = emptySet()
            }
        )
    }

    /**
     * Set the role directly and derive its permissions.
     */
    fun setCurrentRole(role: ShopRole?) {
        _currentRole.value = role
        // A null role yields an empty set, which leaves the same state as clear().
        _currentPermissions.value = role?.let { RolePermissions.getPermissions(it) } ?: emptySet()
    }

    /**
     * Check if current user has a specific permission.
     */
    fun hasPermission(permission: Permission): Boolean {
        // The set is empty until a role is set or refreshed, so every check returns false before
        // then.
        return _currentPermissions.value.contains(permission)
    }

    /**
     * Check if current user has any of the specified permissions.
     */
    fun hasAnyPermission(vararg permissions: Permission): Boolean {
        val current = _currentPermissions.value
        // With no arguments this returns false.
        return permissions.any { current.contains(it) }
    }

    /**
     * Check if current user has all of the specified permissions.
     */
    fun hasAllPermissions(vararg permissions: Permission): Boolean {
        val current = _currentPermissions.value
        // With no arguments this returns true.
        return permissions.all { current.contains(it) }
    }

    /**
     * Check if current user is manager or owner.
     */
    fun isManager(): Boolean {
        // This decides by role, not by permissions, so it does not follow changes to the
        // role-to-permission sets.
        val role = _currentRole.value ?: return false
        return role == ShopRole.OWNER || role == ShopRole.MANAGER
    }

    /**
     * Check if current user is owner.
     */
    fun isOwner(): Boolean = _currentRole.value == ShopRole.OWNER

    /**
     * Get display name of current role.
     */
    fun getCurrentRoleDisplayName(): String = _currentRole.value?.displayName ?: "未知"

    /**
     * Clear current role and permissions.
     */
    fun clear() {
        _currentRole.value = null
        _currentPermissions.value = emptySet()
    }
}
