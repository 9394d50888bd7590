/*
 * Click handler that starts a membership removal in the given coroutine scope and returns at once.
 * The launched coroutine builds a RemoveShopMembershipAction from the same shared states and runs
 * it, so the busy id, the pending removal and the toasts update as that action completes.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.model.ShopMembership
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveShopMembershipClickAction(
    private val scope: CoroutineScope,
    private val membership: ShopMembership,
    private val authRepository: AuthRepository,
    private val membershipActionId: MutableState<String?>,
    private val context: Context,
    private val membershipPendingRemoval: MutableState<ShopMembership?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            RemoveShopMembershipAction(
                membership = membership,
                authRepository = authRepository,
                membershipActionId = membershipActionId,
                context = context,
                membershipPendingRemoval = membershipPendingRemoval,
            ).run()
        }
    }
}
