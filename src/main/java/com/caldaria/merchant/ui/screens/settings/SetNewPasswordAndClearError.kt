/*
 * Sets the new-password field from typed text and clears any shown error.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class SetNewPasswordAndClearError(
    private val newPasswordDelegate: MutableState<String>,
    private val passwordErrorDelegate: MutableState<String>
) : (String) -> Unit {
    /**
     * Each edit also empties the shared error state.
     */
    override fun invoke(it: String) {
        setNewPassword(newPasswordDelegate, it)
        setPasswordError(passwordErrorDelegate, "")
    }
}
