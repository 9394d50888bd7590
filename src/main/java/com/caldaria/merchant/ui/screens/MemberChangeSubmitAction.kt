/*
 * Turns the shared form state into one member change request and passes it to onSubmit when the
 * form is submitted. It takes no arguments: tab index 0 becomes a role change, and any other index
 * becomes a personal info change.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.ChangeType
import com.caldaria.merchant.data.model.ShopRole

internal class MemberChangeSubmitAction(
    private val onSubmit: (ChangeType, ShopRole?, String?, String?, String) -> Unit,
    private val selectedTab: MutableState<Int>,
    private val newRole: MutableState<ShopRole>,
    private val newRealName: MutableState<String>,
    private val newPhone: MutableState<String>,
    private val reason: MutableState<String>,
) : () -> Unit {
        override fun invoke() {
                        val type = if (readSelectedTab(selectedTab) == 0) ChangeType.ROLE else ChangeType.PERSONAL_INFO
                        // Fields that don't belong to the chosen tab are sent as null. For
                        // example, on tab 1 with a blank phone, role and phone are null while the
                        // real name is sent. The reason is sent on every tab.
                        onSubmit(
                            type,
                            if (readSelectedTab(selectedTab) == 0) readNewRole(newRole) else null,
                            if (readSelectedTab(selectedTab) == 1) readNewRealName(newRealName) else null,
                            if (readSelectedTab(selectedTab) == 1 && readNewPhone(newPhone).isNotBlank()) readNewPhone(newPhone) else null,
                            readReason(reason)
                        )
                    }
}
