/*
 * Renders the body of the forgot-password dialog: an account field that takes an email or an
 * 11-digit phone number, a code field with a send-code button, a new password with its
 * confirmation, and cancel and submit buttons. All state is hoisted MutableState passed in by the
 * caller, so values survive while the dialog is hidden and the caller sees the outcome. Sending a
 * code calls the view model's email or SMS sender and then starts a 60-second countdown that locks
 * the send button. Submitting checks the fields in a fixed order before calling the matching reset
 * method. Both view-model calls report through Result callbacks that clear the busy flag and
 * either show a toast or write the error into resetPasswordError.
 */
package com.caldaria.merchant.auth.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every field edit clears resetPasswordError. isSendingResetCode and isResettingPassword decide
 * which controls are enabled. On a successful reset this composable closes the dialog itself by
 * setting showForgotPasswordDialog to false, and it writes the account into the login email field.
 */
@Composable
internal fun ForgotPasswordDialogContent(
    resetEmail: MutableState<String>,
    resetPasswordError: MutableState<String>,
    isResettingPassword: MutableState<Boolean>,
    isSendingResetCode: MutableState<Boolean>,
    resetCode: MutableState<String>,
    resetCodeCountdown: MutableIntState,
    viewModel: LoginViewModel,
    context: Context,
    resetPassword: MutableState<String>,
    resetConfirmPassword: MutableState<String>,
    showForgotPasswordDialog: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    errorMessage: MutableState<String>
) {
    // This scope is bound to this composition, and the countdown launched after a successful send
    // runs in it. The countdown is cancelled when the dialog leaves the composition, and
    // resetCodeCountdown keeps whatever value it had reached.
    val countdownScope = rememberCoroutineScope()
    // Continues a countdown still pending from an earlier showing of this dialog.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once each time the dialog enters composition. For example,
        // closing with 42 seconds left and reopening resumes from 42 and counts down to 0, one
        // step per second.
        while (resetCodeCountdown.value > 0) {
            delay(1000)
            resetCodeCountdown.value--
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = appString(R.string.auto_l10n_7e422146dd5b),
            color = Color(0xFF111827),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = appString(R.string.auto_l10n_481e75b285d9),
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFF3F4F6), RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            color = Color(0xFF6B7280),
            fontSize = 12.sp,
            lineHeight = 18.sp
        )

        // 输入区
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // 判断输入的是邮箱还是手机号
            val isEmail = resetEmail.value.contains("@")
            // An 11-character all-digit value such as 12345678901 counts as a phone. Values like
            // 1234 or 1234567890a are neither. Any value containing '@' is an email, whatever the
            // rest holds.
            val isPhone = !isEmail && resetEmail.value.all { it.isDigit() } &&
                resetEmail.value.length == 11
            // Only the send-code button uses this flag; the submit button does its own checks.
            val isEmailOrPhone = isEmail || isPhone

            // Locked while a code is being sent as well as during a reset, so the account cannot
            // change under an in-flight send.
            LoginSecurityField(
                value = resetEmail.value,
                onValueChange = {
                    resetEmail.value = it
                    resetPasswordError.value = ""
                },
                label = appString(R.string.auto_l10n_cb861d5e7247),
                placeholder = appString(R.string.auto_l10n_5dc0d1e62c04),
                enabled = !isResettingPassword.value && !isSendingResetCode.value,
                keyboardType = KeyboardType.Email
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Unlike the account field, this one is not disabled while sending, so a code can
                // be typed while the request is in flight.
                LoginSecurityField(
                    value = resetCode.value,
                    onValueChange = {
                        resetCode.value = it
                        resetPasswordError.value = ""
                    },
                    label = appString(R.string.auto_l10n_3e3d59a25863),
                    placeholder = appString(R.string.auto_l10n_955289abb133),
                    modifier = Modifier.weight(1f),
                    enabled = !isResettingPassword.value,
                    keyboardType = KeyboardType.Number
                )
                TextButton(
                    onClick = {
                        if (!isEmailOrPhone) {
                            // Rejects the send locally without calling the view model.
                            resetPasswordError.value = appString(R.string.auto_l10n_0af0f8daf461)
                        } else {
                            // Set before the request so the button shows a spinner and stays
                            // disabled until the callback clears the flag on either outcome.
                            isSendingResetCode.value = true
                            resetPasswordError.value = ""
                            // An email gets its code by mail, a phone number by SMS.
                            val onSent: (Result<Any>) -> Unit = { result ->
                                result.onSuccess {
                                    isSendingResetCode.value = false
                                    // Starts at 60 and drops by 60 one-second steps to reach 0,
                                    // which re-enables the button through its enabled condition.
                                    resetCodeCountdown.value = 60
                                    val countdownJob = countdownScope.launch {
                                        repeat(60) {
                                            delay(1000)
                                            resetCodeCountdown.value--
                                        }
                                    }
                                    Toast.makeText(
                                        context,
                                        appString(R.string.auto_l10n_122248a1d484),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }.onFailure { error ->
                                    isSendingResetCode.value = false
                                    // Uses the error's own message when it has one, otherwise a
                                    // fixed fallback text.
                                    resetPasswordError.value = error.message ?: "验证码发送失败"
                                }
                            }
                            if (isEmail) {
                                // Only the email path trims the input; the phone path passes
                                // resetEmail exactly as typed.
                                viewModel.sendEmailResetCode(resetEmail.value.trim(), onSent)
                            } else {
                                viewModel.sendResetPasswordCode("", resetEmail.value, onSent)
                            }
                        }
                    },
                    enabled = !isResettingPassword.value && !isSendingResetCode.value && resetCodeCountdown.value <= 0,
                    modifier = Modifier.height(56.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp)
                ) {
                    // The order of these branches matters: the spinner shows while sending even if
                    // a countdown is also running. The countdown label receives the remaining
                    // seconds as a format argument.
                    when {
                        isSendingResetCode.value -> CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = Color(0xFF2F7D4E)
                        )
                        resetCodeCountdown.value > 0 -> Text(
                            appString(R.string.auto_l10n_3e0c91be0d91, resetCodeCountdown.value),
                            color = Color(0xFF8A9590),
                            fontSize = 13.sp
                        )
                        else -> Text(
                            appString(R.string.auto_l10n_014c3e8914ab),
                            color = Color(0xFF2F7D4E),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }

            // The password fields stay editable while a code is being sent; only a reset in
            // progress locks them.
            LoginSecurityField(
                value = resetPassword.value,
                onValueChange = {
                    resetPassword.value = it
                    resetPasswordError.value = ""
                },
                label = appString(R.string.auto_l10n_d22c9c008539),
                placeholder = appString(R.string.auto_l10n_fae79d5b88ce),
                enabled = !isResettingPassword.value,
                keyboardType = KeyboardType.Password,
                isPassword = true
            )

            LoginSecurityField(
                value = resetConfirmPassword.value,
                onValueChange = {
                    resetConfirmPassword.value = it
                    resetPasswordError.value = ""
                },
                label = appString(R.string.auth_confirm_password),
                placeholder = appString(R.string.auto_l10n_e032746651ce),
                enabled = !isResettingPassword.value,
                keyboardType = KeyboardType.Password,
                isPassword = true,
                imeAction = ImeAction.Done
            )
        }

        // The error box appears only while resetPasswordError is non-empty, and every field edit
        // empties it.
        if (resetPasswordError.value.isNotEmpty()) {
            Text(
                text = resetPasswordError.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFEF2F2), RoundedCornerShape(10.dp))
                    .padding(12.dp),
                color = Color(0xFFDC2626),
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }

        Text(
            text = appString(R.string.auto_l10n_e584bf1a7d06),
            color = Color(0xFF9CA3AF),
            fontSize = 11.sp
        )

        // 按钮
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Cancel only hides the dialog and clears the error. Entered values and the countdown
            // value remain in the hoisted state for the next opening.
            OutlinedButton(
                onClick = {
                    showForgotPasswordDialog.value = false
                    resetPasswordError.value = ""
                },
                enabled = !isResettingPassword.value && !isSendingResetCode.value,
                modifier = Modifier.weight(1f),
                border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFE5E7EB)),
                shape = RoundedCornerShape(10.dp),
                contentPadding = PaddingValues(vertical = 14.dp)
            ) {
                Text(appString(R.string.action_cancel), color = Color(0xFF566159))
            }

            Button(
                onClick = {
                    when {
                        // Checks run in this order and stop at the first failure, so only one
                        // error shows. For example, code "12345" with a blank password reports the
                        // code length, not the password.
                        resetEmail.value.isBlank() -> {
                            resetPasswordError.value = appString(R.string.auto_l10n_c450bcc28b4b)
                        }
                        resetCode.value.isBlank() -> {
                            resetPasswordError.value = appString(R.string.auto_l10n_d7d77ccc8e7b)
                        }
                        // Checks only the length, not that the characters are digits.
                        resetCode.value.length != 6 -> {
                            resetPasswordError.value = appString(R.string.auto_l10n_9e2a7709d05c)
                        }
                        resetPassword.value.isBlank() -> {
                            resetPasswordError.value = appString(R.string.auto_l10n_77d8fd93cdca)
                        }
                        // A 5-character password such as abc12 fails here; exactly 6 characters
                        // passes.
                        resetPassword.value.length < 6 -> {
                            resetPasswordError.value = appString(R.string.auto_l10n_1b983a85fcf8)
                        }
                        resetPassword.value != resetConfirmPassword.value -> {
                            resetPasswordError.value = appString(R.string.auto_l10n_c1cc4cec4174)
                        }
                        else -> {
                            // Disables the submit button, every input field and both code and
                            // cancel buttons until the callback clears the flag.
                            isResettingPassword.value = true
                            resetPasswordError.value = ""
                            val onReset: (Result<Unit>) -> Unit = { result ->
                                result.onSuccess {
                                    isResettingPassword.value = false
                                    Toast.makeText(
                                        context,
                                        appString(R.string.auto_l10n_e167c4a63e89),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    showForgotPasswordDialog.value = false
                                    // Copies the account into the login form's email before
                                    // resetEmail is cleared below. Swapping the order of these
                                    // lines would copy an empty value.
                                    email.value = resetEmail.value
                                    password.value = ""
                                    errorMessage.value = ""
                                    // Clearing the reset fields means the next opening starts
                                    // blank.
                                    resetEmail.value = ""
                                    resetCode.value = ""
                                    resetPassword.value = ""
                                    resetConfirmPassword.value = ""
                                }.onFailure { error ->
                                    isResettingPassword.value = false
                                    resetPasswordError.value = error.message ?: "重置密码失败"
                                }
                            }
                            // The code proves the account: by mail for an email, by SMS for a phone.
                            if (resetEmail.value.contains("@")) {
                                viewModel.resetPasswordByEmail(resetEmail.value.trim(), resetCode.value, resetPassword.value, onReset)
                            } else {
                                viewModel.resetPasswordBySms("", resetEmail.value, resetCode.value, resetPassword.value, onReset)
                            }
                        }
                    }
                },
                enabled = !isResettingPassword.value,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF1F2937),
                    disabledContainerColor = Color(0xFFD1D5DB)
                ),
                contentPadding = PaddingValues(vertical = 14.dp)
            ) {
                // The spinner replaces the label for as long as isResettingPassword is true.
                if (isResettingPassword.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = Color(0xFFF6FAF7)
                    )
                } else {
                    Text(appString(R.string.auto_l10n_22041cdb4ef2), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
