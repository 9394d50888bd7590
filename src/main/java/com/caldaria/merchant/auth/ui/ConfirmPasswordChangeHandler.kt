/*
 * Text-change callback that stores each new value in confirmPasswordState via setConfirmPassword,
 * then passes false to setShowError for showErrorState.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class ConfirmPasswordChangeHandler(
    private val confirmPasswordState: MutableState<String>,
    private val showErrorState: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setConfirmPassword(confirmPasswordState, value)
        setShowError(showErrorState, false)
    }
}
