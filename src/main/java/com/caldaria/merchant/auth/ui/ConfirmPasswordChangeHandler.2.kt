/*
 * Stores each new confirm-password value and empties the shared error message on the same call.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class ConfirmPasswordChangeHandler(
    private val confirmPasswordState: MutableState<String>,
    private val errorMessageState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        confirmPasswordState.value = value
        // Clearing here removes an earlier validation error as soon as the user edits this field
        // again.
        errorMessageState.value = ""
    }
}
