/*
 * Asks the view model for a new invite code, for use as the invite card's refresh callback.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.ui.viewmodel.StaffManagementViewModel

/**
 * Lambda类：刷新邀请码。
 */
class RefreshInviteCodeAction(private val viewModel: StaffManagementViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshInviteCode()
    }
}
