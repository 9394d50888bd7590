/*
 * Click handler bound to one role choice: invoking it makes that role the pending newRole, which
 * submit sends on the role tab.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.ShopRole

internal class PrimaryRoleChoiceAction(
    private val role: ShopRole,
    private val newRole: MutableState<ShopRole>,
) : () -> Unit {
        override fun invoke() {
                                    writeNewRole(newRole, role)
                                }
}
