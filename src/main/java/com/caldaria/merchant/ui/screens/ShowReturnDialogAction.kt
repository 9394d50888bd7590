/*
 * Opens the return dialog by setting its visibility state to true when invoked.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ShowReturnDialogAction(
    private val showReturnDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showReturnDialog.value = true
    }
}
