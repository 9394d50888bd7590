/*
 * Validates the reset-password form and, if every check passes, asks LoginViewModel to reset the
 * password by e-mail or by SMS. As a () -> Unit it can be passed directly as a click handler. It
 * reads and writes the form's hoisted MutableState fields, and it sets isResettingPassword before
 * the request and clears it in the result callback.
 */
package com.caldaria.merchant.auth.ui

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal class ResetPasswordSubmitAction(
    private val viewModel: LoginViewModel,
    private val resetEmail: MutableState<String>,
    private val resetPasswordError: MutableState<String>,
    private val resetCode: MutableState<String>,
    private val resetPassword: MutableState<String>,
    private val resetConfirmPassword: MutableState<String>,
    private val isResettingPassword: MutableState<Boolean>,
    private val context: android.content.Context,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val showForgotPasswordDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val account = resetEmail.value.trim()
        // The account is either an e-mail address or an 11-digit phone number
        val isEmail = account.contains("@")
        // The account must be exactly eleven characters, all digits: "12345678901" passes, while
        // "123-4567-8901" fails on the dashes and a ten-digit string fails on length.
        val isPhone = account.all { it.isDigit() } && account.length == 11
        // Checks run top to bottom and only the first failure is written to resetPasswordError, so
        // a blank account is reported before a malformed one.
        when {
            account.isBlank() -> resetPasswordError.value = "\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u6216\u90ae\u7bb1"
            !isEmail && !isPhone -> resetPasswordError.value = "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7\u6216\u90ae\u7bb1"
            resetCode.value.isBlank() -> resetPasswordError.value = "\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801"
            resetPassword.value.length < 6 -> resetPasswordError.value = "\u65b0\u5bc6\u7801\u81f3\u5c11\u9700\u8981 6 \u4f4d"
            resetConfirmPassword.value.isBlank() -> resetPasswordError.value = "\u8bf7\u786e\u8ba4\u65b0\u5bc6\u7801"
            resetPassword.value != resetConfirmPassword.value -> resetPasswordError.value = "\u4e24\u6b21\u5bc6\u7801\u4e0d\u4e00\u81f4"
            else -> {
                isResettingPassword.value = true
                // Both reset paths share this callback. It clears the busy flag first, so the
                // button label comes back whether the call succeeds or fails.
                val onResult: (Result<Unit>) -> Unit = { result ->
                    isResettingPassword.value = false
                    result.onSuccess {
                        // After a successful reset the trimmed account is copied into the login
                        // email field and the password is cleared, ready for sign-in with the new
                        // password.
                        email.value = resetEmail.value.trim()
                        password.value = ""
                        resetCode.value = ""
                        errorMessage.value = ""
                        resetPasswordError.value = ""
                        showForgotPasswordDialog.value = false
                        Toast.makeText(
                            context,
                            appString(R.string.auto_l10n_c9f75fa0a3a6),
                            Toast.LENGTH_LONG
                        ).show()
                    }.onFailure { error ->
                        resetPasswordError.value = error.message ?: appString(R.string.auto_l10n_dd9a02eacfba)
                    }
                }
                // An account containing "@" takes the e-mail route. Otherwise it has passed the
                // phone check and is sent as phone, with an empty email.
                if (isEmail) {
                    viewModel.resetPasswordByEmail(
                        email = account,
                        verifyCode = resetCode.value.trim(),
                        newPassword = resetPassword.value,
                        onResult = onResult
                    )
                } else {
                    viewModel.resetPasswordBySms(
                        email = "",
                        phone = account,
                        verifyCode = resetCode.value.trim(),
                        newPassword = resetPassword.value,
                        onResult = onResult
                    )
                }
            }
        }
    }
}
