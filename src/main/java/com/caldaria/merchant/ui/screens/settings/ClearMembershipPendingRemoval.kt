/*
 * Clears the membership waiting for removal when invoked, by passing null to
 * setMembershipPendingRemoval on the held state.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.ShopMembership

internal class ClearMembershipPendingRemoval(private val membershipPendingRemoval: MutableState<ShopMembership?>) : () -> Unit {
    override fun invoke() = setMembershipPendingRemoval(membershipPendingRemoval, null)
}
