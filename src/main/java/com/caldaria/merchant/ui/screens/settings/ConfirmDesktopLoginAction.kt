/*
 * Wraps confirmDesktopLogin as a no-argument callback so a button can start the suspend call
 * without being a coroutine itself.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.ApiAuthService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every argument is captured when the action is built, so the payload confirmed is the one present
 * at that moment.
 */
internal class ConfirmDesktopLoginAction(private val scope: CoroutineScope, private val authService: ApiAuthService, private val payload: DesktopLoginQrPayload, private val context: Context, private val isConfirmingDesktopLogin: MutableState<Boolean>, private val pendingDesktopLogin: MutableState<DesktopLoginQrPayload?>, private val desktopLoginError: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // invoke returns at once, and the request runs in the given scope, so cancelling that
        // scope also cancels the confirmation.
        scope.launch {
            confirmDesktopLogin(authService = authService, payload = payload, context = context, isConfirmingDesktopLogin = isConfirmingDesktopLogin, pendingDesktopLogin = pendingDesktopLogin, desktopLoginError = desktopLoginError)
        }
    }
}
