/*
 * Used as a () -> Unit callback that only sets the shared dialog-visibility flag to false.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Closes the print confirmation dialog.
 */
internal class DismissPrintDialogAction(
    private val showPrintConfirmDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPrintConfirmDialog.value = false
    }
}
