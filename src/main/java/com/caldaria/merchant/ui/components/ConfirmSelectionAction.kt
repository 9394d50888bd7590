/*
 * Zero-argument click handler that passes the selection, as readSelection returns it, to the
 * onConfirm callback.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

internal class ConfirmSelectionAction(
    private val selection: MutableState<AddressSelection>,
    private val onConfirm: (AddressSelection) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onConfirm(readSelection(selection))
    }
}
