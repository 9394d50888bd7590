/*
 * Renders the screen header as a lazy list item, showing the shop name and the sizes of the
 * approved and pending member lists, so an empty list shows zero. Back pops the navigation stack.
 * Refresh reloads all screen data through LoadDataAction rather than only the invite code.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController

import com.caldaria.merchant.ui.viewmodel.StaffManagementUiState
import com.caldaria.merchant.ui.viewmodel.StaffManagementViewModel

/**
 * Lambda类：渲染头部项目。
 */
class ModernHeaderItem(
    private val uiState: State<StaffManagementUiState>,
    private val navController: NavController,
    private val viewModel: StaffManagementViewModel
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        ModernHeader(
            shopName = uiState.value.shopName,
            approvedCount = uiState.value.approvedMembers.size,
            pendingCount = uiState.value.pendingMembers.size,
            onBack = PopBackStackAction(navController),
            onRefresh = LoadDataAction(viewModel)
        )
    }
}
