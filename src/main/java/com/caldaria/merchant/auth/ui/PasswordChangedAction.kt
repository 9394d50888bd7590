/*
 * Text-change callback that passes each new value to setPassword on the password state, then calls
 * setShowError with false.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class PasswordChangedAction(
    private val passwordState: MutableState<String>,
    private val showErrorState: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setPassword(passwordState, it)
        setShowError(showErrorState, false)
    }
}
