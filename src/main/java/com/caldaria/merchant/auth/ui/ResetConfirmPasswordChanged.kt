/*
 * Stores each edit of the confirm-password field and clears the reset dialog error, so validation
 * feedback resets while the user types.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class ResetConfirmPasswordChanged(private val resetConfirmPasswordState: MutableState<String>, private val resetPasswordErrorState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        setResetConfirmPassword(resetConfirmPasswordState, it)
        setResetPasswordError(resetPasswordErrorState, "")
    }
}
