/*
 * Handles password text changes: passes the new text to setPassword, then resets the shared error
 * state to null.
 */
package com.caldaria.merchant.ui.screens.settings

internal class PasswordChangeAction(
    private val passwordState: androidx.compose.runtime.MutableState<String>,
    private val passwordErrorState: androidx.compose.runtime.MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setPassword(passwordState, it)
        setPasswordError(passwordErrorState, null)
    }
}
