/*
 * Handles the submit action by sending the entered values to the view model for whichever setup
 * option is selected, after a basic input check.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class ShopSetupSubmitAction(private val viewModel: ShopSetupViewModel, private val selectedOption: MutableState<ShopSetupOption?>, private val inviteCode: MutableState<String>, private val email: MutableState<String>, private val password: MutableState<String>) : Function0<Unit> {
    override fun invoke() {
        when (selectedOption.value) {
            // The invite code is sent only when it is exactly six characters long, so a
            // five-character "ABC12" does nothing.
            ShopSetupOption.JOIN -> if (inviteCode.value.length == 6) viewModel.validateAndJoinShop(inviteCode.value)
            // Blank input, such as "  ", is ignored. A null selection falls through to the no-op
            // branch.
            ShopSetupOption.BIND_EMAIL -> if (email.value.isNotBlank() && password.value.isNotBlank()) viewModel.bindEmailAccount(email.value, password.value)
            else -> {}
        }
    }
}
