/*
 * Hides the change-password dialog and empties its three password fields and error text, so
 * reopening it starts from a blank form; it writes the same MutableState objects that
 * ChangePasswordAction reads.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class ClosePasswordDialogAction(
    private val showChangePasswordDialog: MutableState<Boolean>,
    private val oldPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val confirmPassword: MutableState<String>,
    private val passwordError: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        showChangePasswordDialog.value = false
        oldPassword.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
        passwordError.value = ""
    }
}
