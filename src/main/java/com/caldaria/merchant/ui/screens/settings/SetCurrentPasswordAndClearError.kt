/*
 * Sets the current-password field from typed text and clears any shown error.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class SetCurrentPasswordAndClearError(
    private val currentPasswordDelegate: MutableState<String>,
    private val passwordErrorDelegate: MutableState<String>
) : (String) -> Unit {
    /**
     * Each keystroke also empties the shared error state.
     */
    override fun invoke(it: String) {
        setCurrentPassword(currentPasswordDelegate, it)
        setPasswordError(passwordErrorDelegate, "")
    }
}
