/*
 * Action that opens the history dialog by setting its shared visibility flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ShowHistoryDialogAction(private val showHistoryDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showHistoryDialog.value = true
    }
}
