/*
 * Stores each new password value and empties the shared error message, so any earlier validation
 * error disappears once the user types.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class PasswordChangeHandler(
    private val passwordState: MutableState<String>,
    private val errorMessageState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        passwordState.value = value
        errorMessageState.value = ""
    }
}
