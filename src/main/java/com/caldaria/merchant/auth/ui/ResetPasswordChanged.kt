/*
 * Stores each edit of the new password in the reset dialog and clears that dialog's error message.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class ResetPasswordChanged(private val resetPasswordState: MutableState<String>, private val resetPasswordErrorState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        setResetPassword(resetPasswordState, it)
        setResetPasswordError(resetPasswordErrorState, "")
    }
}
