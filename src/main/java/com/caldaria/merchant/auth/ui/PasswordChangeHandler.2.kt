package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class PasswordChangeHandler(
    private val passwordState: MutableState<String>,
    private val showErrorState: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * Any edit to the password hides the shown error.
     */
    override fun invoke(value: String) {
        setPassword(passwordState, value)
        setShowError(showErrorState, false)
    }
}
