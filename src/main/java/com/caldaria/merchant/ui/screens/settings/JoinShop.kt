/*
 * Sends a join request for an invite code and updates the dialog states to match the result. The
 * busy flag is raised for the whole request and reset in both outcomes, and each outcome shows a
 * long toast.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R

internal suspend fun joinShop(authRepository: com.caldaria.merchant.auth.data.AuthRepository, inviteCode: String, isJoiningShop: MutableState<Boolean>, context: Context, showJoinShopDialog: MutableState<Boolean>, showShopSwitcher: MutableState<Boolean>) {
    isJoiningShop.setIsJoiningShop(true)
    // On success the join dialog closes and the shop switcher opens. The returned application is
    // formatted into the success message.
    authRepository.applyToJoinShop(inviteCode).onSuccess { application ->
        isJoiningShop.setIsJoiningShop(false); showJoinShopDialog.setShowJoinShopDialog(false); showShopSwitcher.setShowShopSwitcher(true)
        Toast.makeText(context, context.getString(R.string.shop_join_success, application), Toast.LENGTH_LONG).show()
    }.onFailure { error ->
        isJoiningShop.setIsJoiningShop(false)
        // On failure both dialogs are left as they are, so the code can be edited and sent again.
        // A null error message becomes an empty string.
        Toast.makeText(context, context.getString(R.string.shop_join_failed, error.message ?: ""), Toast.LENGTH_LONG).show()
    }
}
