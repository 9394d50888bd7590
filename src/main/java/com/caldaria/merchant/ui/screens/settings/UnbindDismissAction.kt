/*
 * Dismiss handler for the unbind dialog; it sets the flag to false and calls no unbind callback.
 */
package com.caldaria.merchant.ui.screens.settings

internal class UnbindDismissAction(
    private val showUnbindDialogState: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowUnbindDialog(showUnbindDialogState, false)
    }
}
