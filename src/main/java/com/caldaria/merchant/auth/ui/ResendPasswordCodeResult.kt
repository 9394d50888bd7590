/*
 * Adapts the phone reset-code response. It first passes the result to the shared send callback. On
 * success it then overrides the countdown with the resend delay the server returned.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableIntState

import com.caldaria.merchant.data.api.ApiAuthService

import kotlin.Result

internal class ResendPasswordCodeResult(
    private val successCallback: Function1<Result<*>, Unit>,
    private val resetCodeCountdownState: MutableIntState
) : Function1<Result<ApiAuthService.SendResetPasswordCodeResponse>, Unit> {
    override fun invoke(result: Result<ApiAuthService.SendResetPasswordCodeResponse>) {
        successCallback(result)
        if (result.isSuccess) {
            val response = result.getOrNull()
            // Because this follows the callback's fixed 60, the server value decides the
            // countdown; a missing response or a null resendAfterSeconds keeps 60.
            setResetCodeCountdown(resetCodeCountdownState, response?.resendAfterSeconds ?: 60)
        }
    }
}
