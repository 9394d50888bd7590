/*
 * Hides the forgot-password dialog and clears its error unconditionally. Unlike
 * ForgotPasswordDismissAction, it does not check for pending requests.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class ResetPasswordDialogDismiss(private val showForgotPasswordDialogState: MutableState<Boolean>, private val resetPasswordErrorState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        setShowForgotPasswordDialog(showForgotPasswordDialogState, false)
        setResetPasswordError(resetPasswordErrorState, "")
    }
}
