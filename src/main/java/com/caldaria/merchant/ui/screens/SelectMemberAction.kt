/*
 * Selects a member and opens the approval dialog through two MutableState values.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.ShopMember

/**
 * Lambda类：选择成员并显示审批对话框。
 */
class SelectMemberAction(
    private val member: ShopMember,
    private val selectedMember: MutableState<ShopMember?>,
    private val showApprovalDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The member is set first so it is already in place when the dialog flag turns true.
        selectedMember.value = member
        showApprovalDialog.value = true
    }
}
