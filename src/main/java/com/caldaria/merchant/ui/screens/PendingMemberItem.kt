/*
 * Renders the pending member at a lazy list index as a card. Its select action is given the shared
 * selectedMember and showApprovalDialog states, and its reject action is bound to the view model
 * and that member.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.ui.viewmodel.StaffManagementViewModel

class PendingMemberItem(
    private val items: List<ShopMember>,
    private val horizontalPadding: Dp,
    private val selectedMember: MutableState<ShopMember?>,
    private val showApprovalDialog: MutableState<Boolean>,
    private val viewModel: StaffManagementViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val member = items[index]
        // onSelect is remembered per member, while a new RejectMemberAction is built on every
        // composition of this item.
        ModernPendingMemberCard(
            member = member,
            onSelect = remember(member) { SelectMemberAction(member, selectedMember, showApprovalDialog) },
            onReject = RejectMemberAction(viewModel, member),
            modifier = Modifier.padding(horizontal = horizontalPadding, vertical = 6.dp)
        )
    }
}
