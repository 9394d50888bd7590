/*
 * Holds one immutable snapshot of the staff-management screen: who the current user is and what
 * they may do, the shop's invite details, member and change-request lists, and transient feedback
 * text.
 */
package com.caldaria.merchant.ui.viewmodel

import com.caldaria.merchant.data.model.MemberChangeRequest
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.data.model.ShopRole

/**
 * The defaults describe a screen that is still loading and has nothing fetched yet.
 */
data class StaffManagementUiState(
    val isLoading: Boolean = true,
    val needsShopSetup: Boolean = false,
    val currentUserId: String = "",
    val currentUserRole: ShopRole? = null,
    val canManageMembers: Boolean = false,
    val shopName: String = "",
    val inviteCode: String = "",
    val inviteCodeRemainingHours: Int = 0,
    val pendingMembers: List<ShopMember> = emptyList(),
    val approvedMembers: List<ShopMember> = emptyList(),
    val pendingChangeRequests: List<MemberChangeRequest> = emptyList(),
    val message: String? = null,
    val error: String? = null,
    val setupError: String? = null,
    val lastRefreshTime: Long = 0L
)
