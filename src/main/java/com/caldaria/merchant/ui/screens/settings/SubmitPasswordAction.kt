/*
 * Validates the password dialog's fields and, when they pass, sends a reset, change or set request
 * in a coroutine. On success it closes and clears the dialog and shows a toast; on failure it
 * writes the error message. All inputs and outputs are shared MutableState holders, so the
 * dialog's composables read the same values this action writes.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SubmitPasswordAction(
    private val hasPassword: Boolean,
    private val scope: CoroutineScope,
    private val dialogMode: MutableState<PasswordDialogMode>,
    private val currentPassword: MutableState<String>,
    private val passwordError: MutableState<String>,
    private val resetCode: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val confirmPassword: MutableState<String>,
    private val isSubmitting: MutableState<Boolean>,
    private val onResetPasswordByEmail: suspend (String, String, String) -> Result<Unit>,
    private val email: String,
    private val onChangePassword: suspend (String, String) -> Result<Unit>,
    private val onSetPassword: suspend (String) -> Result<Unit>,
    private val context: Context,
    private val showDialog: MutableState<Boolean>,
    private val isSendingResetCode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Checks run in order and only the first failing one sets passwordError; for example, a
        // new password of "abc" with an empty confirmation reports the length rule, not the
        // missing confirmation.
        when {
            // The current password is only required in change mode when one already exists, so the
            // set-password flow skips this check.
            dialogMode.value == PasswordDialogMode.CHANGE && hasPassword && currentPassword.value.isBlank() -> passwordError.value = "请输入当前密码"
            dialogMode.value == PasswordDialogMode.RESET && resetCode.value.isBlank() -> passwordError.value = "请输入验证码"
            newPassword.value.length < 6 -> passwordError.value = "新密码至少需要 6 位"
            confirmPassword.value.isBlank() -> passwordError.value = "请确认新密码"
            newPassword.value != confirmPassword.value -> passwordError.value = "两次密码不一致"
            else -> {
                // This is set before launching, so the flag is already true while the suspend
                // request runs.
                isSubmitting.value = true
                scope.launch {
                    // Reset mode takes precedence, and otherwise hasPassword picks change over
                    // set; only the reset code is trimmed before sending.
                    val result = if (dialogMode.value == PasswordDialogMode.RESET) {
                        onResetPasswordByEmail(email, resetCode.value.trim(), newPassword.value)
                    } else if (hasPassword) {
                        onChangePassword(currentPassword.value, newPassword.value)
                    } else {
                        onSetPassword(newPassword.value)
                    }
                    // The flag is cleared before the result is inspected, so both the success and
                    // the failure path leave submission ended.
                    isSubmitting.value = false
                    result.onSuccess {
                        showDialog.value = false
                        // On success the dialog is hidden first, then its fields and flags are
                        // passed to resetDialogState.
                        resetDialogState(
                            currentPassword = currentPassword,
                            newPassword = newPassword,
                            confirmPassword = confirmPassword,
                            resetCode = resetCode,
                            passwordError = passwordError,
                            isSubmitting = isSubmitting,
                            isSendingResetCode = isSendingResetCode,
                        )
                        Toast.makeText(
                            context,
                            if (dialogMode.value == PasswordDialogMode.RESET) appString(R.string.auto_l10n_d9de4595730d) else if (hasPassword) "密码已修改" else "密码已设置",
                            Toast.LENGTH_SHORT
                        ).show()
                    }.onFailure { error ->
                        passwordError.value = error.message ?: appString(R.string.auto_l10n_09e424b5e896)
                    }
                }
            }
        }
    }
}
