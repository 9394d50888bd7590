/*
 * Removes one shop membership by its member id, marking that id as busy in membershipActionId
 * while the repository call runs, then reports the outcome in a toast.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.model.ShopMembership

internal class RemoveShopMembershipAction(
    private val membership: ShopMembership,
    private val authRepository: AuthRepository,
    private val membershipActionId: MutableState<String?>,
    private val context: Context,
    private val membershipPendingRemoval: MutableState<ShopMembership?>,
) {
    suspend fun run() {
        membershipActionId.value = membership.member.id
        authRepository.removeShopMembership(membership.member.id)
            .onSuccess {
                // Only success clears the pending removal, so after a failure
                // membershipPendingRemoval stays set to this membership.
                membershipPendingRemoval.value = null
                Toast.makeText(
                    context,
                    context.getString(R.string.shop_membership_action_success),
                    Toast.LENGTH_SHORT
                ).show()
            }
            .onFailure { e ->
                Toast.makeText(
                    context,
                    context.getString(R.string.shop_membership_action_failed, e.message ?: ""),
                    Toast.LENGTH_LONG
                ).show()
            }
        // The busy id is cleared after either outcome, which stops the spinner in buttons that
        // read this id.
        membershipActionId.value = null
    }
}
