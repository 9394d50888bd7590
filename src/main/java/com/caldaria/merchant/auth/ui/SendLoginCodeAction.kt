/*
 * Requests a login code for the entered address once privacy consent is given, keeping the sending
 * flag set until the view model's callback returns. On success the callback's seconds value seeds
 * the countdown that CountdownButtonLabel shows. On failure the error text goes into the shared
 * error message.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal class SendLoginCodeAction(
    private val viewModel: LoginViewModel,
    private val agreedToPrivacyPolicyDelegate: MutableState<Boolean>,
    private val showPrivacyConsentDialogDelegate: MutableState<Boolean>,
    private val isSendingLoginCodeDelegate: MutableState<Boolean>,
    private val emailDelegate: MutableState<String>,
    private val loginCodeCountdownDelegate: MutableIntState,
    private val errorMessageDelegate: MutableState<String>
) : Function0<Unit> {
    override operator fun invoke() {
        if (!readAgreedToPrivacyPolicy(agreedToPrivacyPolicyDelegate)) {
            writeShowPrivacyConsentDialog(showPrivacyConsentDialogDelegate, true)
            return
        }
        // Set before the request so the button label switches to its sending text; the callback
        // clears it first, whatever the result.
        writeSendingLoginCode(isSendingLoginCodeDelegate, true)
        viewModel.sendLoginCode(readEmail(emailDelegate), { result ->
            writeSendingLoginCode(isSendingLoginCodeDelegate, false)
            if (result.isSuccess) {
                val seconds: Int = result.getOrThrow()
                writeLoginCodeCountdown(loginCodeCountdownDelegate, seconds)
            }
            // A failure with no message falls back to a fixed resource string.
            result.exceptionOrNull()?.let { error ->
                writeErrorMessage(
                    errorMessageDelegate,
                    error.message
                        ?: appString(R.string.auto_l10n_644c1623fea2)
                )
            }
        })
    }
}
