/*
 * Refreshes the shop memberships through the repository, raising isRefreshingMemberships for the
 * duration. If the refresh fails, it shows a long toast with the error message.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository

internal class RefreshShopMembershipsAction(
    private val authRepository: AuthRepository,
    private val isRefreshingMemberships: MutableState<Boolean>,
    private val context: Context,
) {
    suspend fun run() {
        isRefreshingMemberships.value = true
        // A failure that carries no message still fills the string's argument, using an empty
        // string.
        authRepository.refreshShopMemberships().onFailure { e ->
            Toast.makeText(
                context,
                context.getString(R.string.shop_membership_refresh_failed, e.message ?: ""),
                Toast.LENGTH_LONG
            ).show()
        }
        isRefreshingMemberships.value = false
    }
}
