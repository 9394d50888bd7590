/*
 * Handles the outcome of any reset-code send, email or phone. It clears the sending flag. On
 * success it starts a countdown, clears the error and shows a toast. On failure it puts the
 * exception's message into the dialog error.
 */
package com.caldaria.merchant.auth.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

import kotlin.Result

internal class ResetCodeSendCallback(
    private val context: Context,
    private val isSendingResetCodeState: MutableState<Boolean>,
    private val resetCodeCountdownState: MutableIntState,
    private val resetPasswordErrorState: MutableState<String>
) : Function1<Result<*>, Unit> {
    override fun invoke(result: Result<*>) {
        // This is cleared first on both branches, so the button leaves its spinner whatever the
        // outcome.
        setIsSendingResetCode(isSendingResetCodeState, false)
        if (result.isSuccess) {
            // This is a default only; the Resend*Result wrappers run this callback first and then
            // overwrite the countdown with the server's value.
            setResetCodeCountdown(resetCodeCountdownState, 60)
            setResetPasswordError(resetPasswordErrorState, "")
            Toast.makeText(context, appString(R.string.auto_l10n_4e09cf222edb), Toast.LENGTH_SHORT).show()
        } else {
            val e = result.exceptionOrNull()
            // Falls back to a localized generic message when the exception is absent or its
            // message is null.
            setResetPasswordError(resetPasswordErrorState, e?.message ?: appString(R.string.auto_l10n_e767d34c7847))
        }
    }
}
