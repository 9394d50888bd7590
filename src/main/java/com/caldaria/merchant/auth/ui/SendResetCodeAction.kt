/*
 * Starts sending a password-reset code. It trims the entered account and rejects blank or invalid
 * input with an error. Otherwise it marks the send as in progress and calls the view model. Email
 * accounts go to sendEmailResetCode and others to sendResetPasswordCode. Each gets a result
 * wrapper that runs one shared ResetCodeSendCallback and then applies the server's resend delay.
 */
package com.caldaria.merchant.auth.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SendResetCodeAction(
    private val accountValid: Boolean,
    private val isEmailAccount: Boolean,
    private val viewModel: LoginViewModel,
    private val resetEmailState: MutableState<String>,
    private val resetPasswordErrorState: MutableState<String>,
    private val isSendingResetCodeState: MutableState<Boolean>,
    private val context: Context,
    private val resetCodeCountdownState: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        // The trimmed value is what gets sent, so surrounding spaces never reach the view model.
        val input = getResetEmail(resetEmailState).trim()
        if (input.isBlank()) {
            setResetPasswordError(resetPasswordErrorState, "请输入手机号或邮箱")
            return
        }
        // 基于 UI 状态验证一次
        if (!accountValid) {
            setResetPasswordError(resetPasswordErrorState, "请输入正确的手机号或邮箱")
            return
        }
        // This is set before the request so the button shows its spinner; within this code, only
        // ResetCodeSendCallback clears it.
        setIsSendingResetCode(isSendingResetCodeState, true)
        val callback: (Result<*>) -> Unit =
            ResetCodeSendCallback(
                context,
                isSendingResetCodeState,
                resetCodeCountdownState,
                resetPasswordErrorState
            )

        // isEmailAccount and accountValid are captured when this object is built, not recomputed
        // from the input here.
        if (isEmailAccount) {
            viewModel.sendEmailResetCode(input, ResendEmailCodeResult(callback, resetCodeCountdownState))
        } else {
            viewModel.sendResetPasswordCode("", input, ResendPasswordCodeResult(callback, resetCodeCountdownState))
        }
    }
}
