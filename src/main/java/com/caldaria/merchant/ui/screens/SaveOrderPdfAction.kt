/*
 * Runs the save-PDF callback first and closes the print menu afterwards.
 */
package com.caldaria.merchant.ui.screens

internal class SaveOrderPdfAction(
    private val onSaveOrderPdfClick: () -> Unit,
    private val onPrintMenuToggle: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSaveOrderPdfClick()
        onPrintMenuToggle()
    }
}
