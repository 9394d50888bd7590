/*
 * Stores each edit of the reset code and clears the reset dialog's error, so an old failure
 * message goes away as the user types.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class ResetCodeChanged(
    private val resetCodeState: MutableState<String>,
    private val resetPasswordErrorState: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        setResetCode(resetCodeState, it)
        setResetPasswordError(resetPasswordErrorState, "")
    }
}
