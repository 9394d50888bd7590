package com.caldaria.merchant.ui.screens.settings

/**
 * hasPassword is fixed when this action is built, so later changes to it are not seen until a new
 * instance is made.
 */
internal class PrimaryPasswordDialogAction(
    private val hasPassword: Boolean,
    private val showUnbindDialogState: androidx.compose.runtime.MutableState<Boolean>,
    private val showSetPasswordDialogState: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Without a password the user is asked to set one instead of unbinding
        if (hasPassword) {
            setShowUnbindDialog(showUnbindDialogState, true)
        } else {
            setShowSetPasswordDialog(showSetPasswordDialogState, true)
        }
    }
}
