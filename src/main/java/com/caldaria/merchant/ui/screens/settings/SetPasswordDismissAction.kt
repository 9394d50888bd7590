/*
 * Dismiss handler for the set-password dialog; it only sets the dialog flag to false.
 */
package com.caldaria.merchant.ui.screens.settings

internal class SetPasswordDismissAction(
    private val showSetPasswordDialogState: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowSetPasswordDialog(showSetPasswordDialogState, false)
    }
}
