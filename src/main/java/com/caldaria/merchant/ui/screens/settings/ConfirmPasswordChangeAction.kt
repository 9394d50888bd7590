/*
 * Handles confirm-password text changes: passes the new text to setConfirmPassword, then resets
 * the shared password error state to null.
 */
package com.caldaria.merchant.ui.screens.settings

internal class ConfirmPasswordChangeAction(
    private val confirmPasswordState: androidx.compose.runtime.MutableState<String>,
    private val passwordErrorState: androidx.compose.runtime.MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setConfirmPassword(confirmPasswordState, it)
        setPasswordError(passwordErrorState, null)
    }
}
