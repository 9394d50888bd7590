/*
 * Stores each edit of the reset account field and clears the reset dialog error, so an earlier
 * rejection disappears on input.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class ResetEmailChanged(
    private val resetEmailState: MutableState<String>,
    private val resetPasswordErrorState: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        setResetEmail(resetEmailState, it)
        setResetPasswordError(resetPasswordErrorState, "")
    }
}
