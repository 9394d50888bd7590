/*
 * Keyboard-action handler that submits the login form. It first clears focus, then launches a
 * coroutine in the given scope that calls loginWithEmail with the email, password and remember-me
 * values read from their states.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SubmitLoginAction(
    private val focusManager: FocusManager,
    private val coroutineScope: CoroutineScope,
    private val viewModel: LoginViewModel,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val rememberMeState: MutableState<Boolean>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        focusManager.clearFocus()
        // The states are read inside the coroutine, so the values sent are the ones present when
        // it starts running.
        coroutineScope.launch {
            viewModel.loginWithEmail(
                getEmail(emailState),
                getPassword(passwordState),
                getRememberMe(rememberMeState)
            )
        }
    }
}
