/*
 * Composables that render either content or fallback depending on a check exposed by
 * PermissionViewModel, which Hilt supplies unless a caller passes one. Each gate turns the check
 * into Compose state, so the branch recomposes whenever the underlying value changes. The three
 * permission gates read Flows that start as false, while the role gates read StateFlows.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import com.caldaria.merchant.auth.permission.Permission
import com.caldaria.merchant.auth.permission.PermissionViewModel

/**
 * Permission-aware UI component
 *
 * Shows/hides content based on user permissions
 */

@Composable
fun PermissionGate(
    permission: Permission,
    fallback: @Composable () -> Unit = {},
    viewModel: PermissionViewModel = hiltViewModel(),
    content: @Composable () -> Unit
) {
    // Until the flow's first emission the value stays false, so fallback renders first and content
    // appears only once access is confirmed.
    val hasPermission by viewModel.hasPermission(permission).collectAsState(initial = false)

    if (hasPermission) {
        content()
    } else {
        fallback()
    }
}

/**
 * Permission gate with multiple permissions (OR logic)
 */
@Composable
fun PermissionGateAny(
    permissions: List<Permission>,
    fallback: @Composable () -> Unit = {},
    viewModel: PermissionViewModel = hiltViewModel(),
    content: @Composable () -> Unit
) {
    // As above, fallback shows until the combined check first emits true.
    val hasAnyPermission by viewModel.hasAnyPermission(permissions).collectAsState(initial = false)

    if (hasAnyPermission) {
        content()
    } else {
        fallback()
    }
}

/**
 * Permission gate with multiple permissions (AND logic)
 */
@Composable
fun PermissionGateAll(
    permissions: List<Permission>,
    fallback: @Composable () -> Unit = {},
    viewModel: PermissionViewModel = hiltViewModel(),
    content: @Composable () -> Unit
) {
    val hasAllPermissions by viewModel.hasAllPermissions(permissions).collectAsState(initial = false)

    if (hasAllPermissions) {
        content()
    } else {
        fallback()
    }
}

/**
 * Manager-only gate
 */
@Composable
fun ManagerGate(
    fallback: @Composable () -> Unit = {},
    viewModel: PermissionViewModel = hiltViewModel(),
    content: @Composable () -> Unit
) {
    // Without an initial value this reads the StateFlow's current value, so the first frame
    // already reflects the manager role.
    val isManager by viewModel.isManager.collectAsState()

    if (isManager) {
        content()
    } else {
        fallback()
    }
}

/**
 * Owner-only gate
 */
@Composable
fun OwnerGate(
    fallback: @Composable () -> Unit = {},
    viewModel: PermissionViewModel = hiltViewModel(),
    content: @Composable () -> Unit
) {
    // Same current-value read as ManagerGate, so there is no separate loading state.
    val isOwner by viewModel.isOwner.collectAsState()

    if (isOwner) {
        content()
    } else {
        fallback()
    }
}
