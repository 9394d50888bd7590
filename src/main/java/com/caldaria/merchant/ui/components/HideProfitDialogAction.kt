/*
 * Callable object that writes false into the Boolean state it was given, so composables reading
 * that state recompose.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

internal class HideProfitDialogAction(
    private val showProfitDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showProfitDialogState.value = false
    }
}
