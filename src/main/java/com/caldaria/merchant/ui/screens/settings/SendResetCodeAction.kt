/*
 * Requests an email reset code when called with no arguments. It checks that email reset is
 * allowed and marks the request as sending. It then runs onSendEmailResetCode for the fixed email
 * in scope and turns the Result into countdown, error and toast updates.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.utils.appString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendResetCodeAction(
    private val canUseEmailReset: Boolean,
    private val scope: CoroutineScope,
    private val passwordErrorDelegate: MutableState<String>,
    private val isSendingResetCodeDelegate: MutableState<Boolean>,
    private val onSendEmailResetCode: suspend (String) -> Result<ApiAuthService.SendEmailResetCodeResponse>,
    private val email: String,
    private val context: Context,
    private val resetCodeCountdownDelegate: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Without email reset, the call only sets a fixed error text and returns, so no coroutine
        // starts.
        if (!canUseEmailReset) {
            setPasswordError(passwordErrorDelegate, "当前账号未绑定邮箱")
            return
        }
        // Set before launch so the spinner appears at once.
        setIsSendingResetCode(isSendingResetCodeDelegate, true);
        scope.launch {
            val result = onSendEmailResetCode(email)
            // Cleared before either branch runs, so both success and failure end the spinner.
            setIsSendingResetCode(isSendingResetCodeDelegate, false);
            // Success starts the countdown at resendAfterSeconds, or 60 when that is null, clears
            // the error and shows a toast. Failure shows the exception message, or a fallback
            // string if the message is null.
            result.fold(
                onSuccess = {
                    setResetCodeCountdown(
                        resetCodeCountdownDelegate,
                        it.resendAfterSeconds ?: 60
                    )
                    setPasswordError(passwordErrorDelegate, "");
                    Toast.makeText(
                        context,
                        appString(R.string.auto_l10n_4e09cf222edb),
                        Toast.LENGTH_SHORT
                    ).show()
                },
                onFailure = {
                    setPasswordError(
                        passwordErrorDelegate,
                        it.message ?: appString(R.string.auto_l10n_e767d34c7847)
                    )
                }
            )
        }
    }
}
