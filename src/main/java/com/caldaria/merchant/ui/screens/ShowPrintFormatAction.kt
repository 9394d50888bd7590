/*
 * Opens the print-format dialog with the save-as-default option cleared, then closes the print
 * menu.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowPrintFormatAction(
    private val onPrintMenuToggle: () -> Unit,
    private val savePrintSelectionAsDefault: MutableState<Boolean>,
    private val showPrintFormatDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This is reset on every open, so an earlier choice to save as default does not carry
        // over.
        savePrintSelectionAsDefault.value = false
        showPrintFormatDialog.value = true
        onPrintMenuToggle()
    }
}
