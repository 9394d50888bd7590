/*
 * Renders the shop member at a given lazy list index as a card, feeding it the current user id and
 * management permission from the screen's UI state. Each of the card's three callbacks stores the
 * member in the shared selectedMember state and sets its own dialog flag, so the dialog that opens
 * acts on that member.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.ui.viewmodel.StaffManagementUiState

class MemberItem(
    private val items: List<ShopMember>,
    private val horizontalPadding: Dp,
    private val uiState: State<StaffManagementUiState>,
    private val selectedMember: MutableState<ShopMember?>,
    private val showRoleChangeDialog: MutableState<Boolean>,
    private val showRemoveDialog: MutableState<Boolean>,
    private val showMemberChangeRequestDialog: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, so the lazy list's item count has to come from this same
        // list.
        val member = items[index]
        val currentUserId = uiState.value.currentUserId
        val canManageMembers = uiState.value.canManageMembers
        // The callbacks are remembered keyed on member, so each lambda is reused until a different
        // member sits at this index.
        ModernMemberCard(
            member = member,
            currentUserId = currentUserId,
            canManageMembers = canManageMembers,
            onRoleChange = remember(member) {
                {
                    selectedMember.value = member
                    showRoleChangeDialog.value = true
                }
            },
            onRemove = remember(member) {
                {
                    selectedMember.value = member
                    showRemoveDialog.value = true
                }
            },
            onSubmitMemberChangeRequest = remember(member) {
                {
                    selectedMember.value = member
                    showMemberChangeRequestDialog.value = true
                }
            },
            modifier = Modifier.padding(horizontal = horizontalPadding, vertical = 6.dp)
        )
    }
}
