/*
 * Text-change callback that passes each new value to setEmail on the email state, then calls
 * setShowError with false.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class EmailChangedAction(
    private val emailState: MutableState<String>,
    private val showErrorState: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setEmail(emailState, it)
        setShowError(showErrorState, false)
    }
}
