/*
 * Confirm handler for the set-password dialog: it checks the entered password and, only when both
 * checks pass, closes the dialog and hands the password to onSetPassword.
 */
package com.caldaria.merchant.ui.screens.settings

internal class SetPasswordConfirmAction(
    private val onSetPassword: (String) -> Unit,
    private val passwordState: androidx.compose.runtime.MutableState<String>,
    private val passwordErrorState: androidx.compose.runtime.MutableState<String?>,
    private val confirmPasswordState: androidx.compose.runtime.MutableState<String>,
    private val showSetPasswordDialogState: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The checks run in order, so a five-character entry reports the length error even when
        // both fields match.
        if (getPassword(passwordState).length < 6) {
            setPasswordError(passwordErrorState, "密码至少6位")
        } else if (getPassword(passwordState) != getConfirmPassword(confirmPasswordState)) {
            setPasswordError(passwordErrorState, "两次密码不一致")
        } else {
            setShowSetPasswordDialog(showSetPasswordDialogState, false)
            onSetPassword(getPassword(passwordState))
        }
    }
}
