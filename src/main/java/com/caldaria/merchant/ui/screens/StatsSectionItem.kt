/*
 * Renders a statistics summary as a list item, taking the total and the per-role counts from the
 * approved members and the pending count from the pending list size.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.caldaria.merchant.data.model.ShopRole
import com.caldaria.merchant.ui.viewmodel.StaffManagementUiState

/**
 * Lambda类：渲染统计信息部分项目。
 */
class StatsSectionItem(
    private val uiState: State<StaffManagementUiState>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        val members = uiState.value.approvedMembers
        // Owners and managers are counted separately, while STAFF and DELIVERY share one bucket.
        // For example, approved roles OWNER, MANAGER, STAFF and DELIVERY give a total of 4, with
        // owner 1, manager 1 and staff 2.
        StatsSection(
            totalStaff = members.size,
            pendingCount = uiState.value.pendingMembers.size,
            ownerCount = members.count { it.role == ShopRole.OWNER },
            managerCount = members.count { it.role == ShopRole.MANAGER },
            staffCount = members.count { it.role == ShopRole.STAFF || it.role == ShopRole.DELIVERY }
        )
    }
}
