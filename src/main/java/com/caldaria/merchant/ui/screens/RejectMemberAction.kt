/*
 * Rejects a member by id through the view model. The member is fixed when the action is built, so
 * each row gets its own instance.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.ui.viewmodel.StaffManagementViewModel

/**
 * Lambda类：拒绝成员。
 */
class RejectMemberAction(private val viewModel: StaffManagementViewModel, private val member: ShopMember) : () -> Unit {
    override fun invoke() {
        viewModel.rejectMember(member.id)
    }
}
