/*
 * Sets the reset-code field from typed text and clears any shown error.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class SetResetCodeAndClearError(
    private val resetCodeDelegate: MutableState<String>,
    private val passwordErrorDelegate: MutableState<String>
) : (String) -> Unit {
    /**
     * Each edit also empties the shared error state.
     */
    override fun invoke(it: String) {
        setResetCode(resetCodeDelegate, it)
        setPasswordError(passwordErrorDelegate, "")
    }
}
