/*
 * Sets the confirm-password field from typed text and clears any shown error.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class SetConfirmPasswordAndClearError(
    private val confirmPasswordDelegate: MutableState<String>,
    private val passwordErrorDelegate: MutableState<String>
) : (String) -> Unit {
    /**
     * Clearing on every change hides a stale error once the user edits.
     */
    override fun invoke(it: String) {
        setConfirmPassword(confirmPasswordDelegate, it)
        setPasswordError(passwordErrorDelegate, "")
    }
}
