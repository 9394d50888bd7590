/*
 * Callable object that sets the Boolean state it was given to true each time it is invoked.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

private class ShowProfitDialogTrueAction(
    private val showProfitDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showProfitDialogState.value = true
    }
}
