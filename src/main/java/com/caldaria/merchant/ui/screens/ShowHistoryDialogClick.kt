/*
 * Click handler that sets the history dialog flag to true, showing that dialog.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ShowHistoryDialogClick(private val showHistoryDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showHistoryDialog.value = true
    }
}
