package com.caldaria.merchant.ui.screens.settings

/**
 * Makes the same choice as PrimaryPasswordDialogAction, with hasPassword likewise fixed when this
 * action is built.
 */
internal class SecondaryPasswordDialogAction(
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
