/*
 * Wraps the password dialog's shared state holders in a no-argument callable, so a click handler
 * can open the dialog in change mode.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

private class OpenChangePasswordAction(
    private val dialogMode: MutableState<PasswordDialogMode>,
    private val currentPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val confirmPassword: MutableState<String>,
    private val resetCode: MutableState<String>,
    private val passwordError: MutableState<String>,
    private val isSubmitting: MutableState<Boolean>,
    private val isSendingResetCode: MutableState<Boolean>,
    private val showDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Every holder is forwarded to openDialog together with PasswordDialogMode.CHANGE, and the
        // mode is fixed here, so this action never opens the reset flow.
        openDialog(
            dialogMode = dialogMode,
            currentPassword = currentPassword,
            newPassword = newPassword,
            confirmPassword = confirmPassword,
            resetCode = resetCode,
            passwordError = passwordError,
            isSubmitting = isSubmitting,
            isSendingResetCode = isSendingResetCode,
            showDialog = showDialog,
            mode = PasswordDialogMode.CHANGE,
        )
    }
}
