/*
 * Handles a send-code result by always clearing the sending flag first. It then either stores the
 * returned Int as the countdown, or records an error message and shows it in a long toast.
 */
package com.caldaria.merchant.auth.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal class SendCodeResultHandler(
    private val sendingCode: MutableState<Boolean>,
    private val codeCountdown: MutableIntState,
    private val context: Context,
    private val errorMessage: MutableState<String>
) : (Result<Int>) -> Unit {
    override fun invoke(result: Result<Int>) {
        sendingCode.value = false
        result.onSuccess { codeCountdown.intValue = it }
        result.onFailure {
            // A null exception message falls back to a localized default string.
            errorMessage.value = it.message ?: appString(R.string.auto_l10n_644c1623fea2)
            Toast.makeText(context, errorMessage.value, Toast.LENGTH_LONG).show()
        }
    }
}
