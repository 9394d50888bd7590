/*
 * Closes the forgot-password dialog and clears its error, but only when neither a password reset
 * nor a code send is in flight.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class ForgotPasswordDismissAction(
    private val isResettingPasswordState: MutableState<Boolean>,
    private val isSendingResetCodeState: MutableState<Boolean>,
    private val showForgotPasswordDialogState: MutableState<Boolean>,
    private val resetPasswordErrorState: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // A dismiss during either request is ignored, so the dialog stays open until the pending
        // call reports back.
        if (!isResettingPassword(isResettingPasswordState) && !isSendingResetCode(isSendingResetCodeState)) {
            setShowForgotPasswordDialog(showForgotPasswordDialogState, false)
            setResetPasswordError(resetPasswordErrorState, "")
        }
    }
}
