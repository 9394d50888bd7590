/*
 * Switches the password dialog to the mode fixed at construction and clears the error.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class SetDialogModeAndClearError(
    private val mode: PasswordDialogMode,
    private val dialogModeDelegate: MutableState<PasswordDialogMode>,
    private val passwordErrorDelegate: MutableState<String>
) : () -> Unit {
    /**
     * The error is cleared after the switch, so no old message carries over.
     */
    override fun invoke() {
        setDialogMode(dialogModeDelegate, mode)
        setPasswordError(passwordErrorDelegate, "")
    }
}
