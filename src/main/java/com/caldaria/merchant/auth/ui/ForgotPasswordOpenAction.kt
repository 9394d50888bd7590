/*
 * Prepares and opens the forgot-password dialog. It seeds the reset email from the login email,
 * clears the phone, both password fields and the error, and only then sets the dialog flag, so the
 * dialog starts from fresh values.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class ForgotPasswordOpenAction(
    private val email: MutableState<String>,
    private val resetEmail: MutableState<String>,
    private val resetPhone: MutableState<String>,
    private val resetPassword: MutableState<String>,
    private val resetConfirmPassword: MutableState<String>,
    private val resetPasswordError: MutableState<String>,
    private val showForgotPasswordDialog: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Trimming keeps stray spaces typed into the login field out of the reset email.
        setResetEmail(resetEmail, getEmail(email).trim())
        setResetPhone(resetPhone, "")
        setResetPassword(resetPassword, "")
        setResetConfirmPassword(resetConfirmPassword, "")
        setResetPasswordError(resetPasswordError, "")
        setShowForgotPasswordDialog(showForgotPasswordDialog, true)
    }
}
