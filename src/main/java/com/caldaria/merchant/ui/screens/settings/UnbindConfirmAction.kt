/*
 * Confirm handler for the unbind dialog: it sets the dialog flag to false, then calls
 * onUnbindWeChat.
 */
package com.caldaria.merchant.ui.screens.settings

internal class UnbindConfirmAction(
    private val onUnbindWeChat: () -> Unit,
    private val showUnbindDialogState: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowUnbindDialog(showUnbindDialogState, false)
        onUnbindWeChat()
    }
}
