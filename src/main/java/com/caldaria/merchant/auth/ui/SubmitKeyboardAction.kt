/*
 * Keyboard submit callback: it clears focus, then launches an email login in the given coroutine
 * scope only when both fields are non-empty, passing the remember-me flag along.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SubmitKeyboardAction(
    private val focusManager: FocusManager,
    private val coroutineScope: CoroutineScope,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val viewModel: LoginViewModel,
    private val rememberMe: MutableState<Boolean>
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        // Focus is cleared on every call, even when an empty field skips the login.
        focusManager.clearFocus()
        // Only length is checked, so whitespace-only input such as a single space still passes.
        if (email.value.length > 0 && password.value.length > 0) {
            coroutineScope.launch {
                viewModel.loginWithEmail(email.value, password.value, rememberMe.value)
            }
        }
    }
}
