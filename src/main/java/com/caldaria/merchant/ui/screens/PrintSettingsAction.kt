/*
 * Closes the print menu first, then forwards to the print-settings callback.
 */
package com.caldaria.merchant.ui.screens

internal class PrintSettingsAction(
    private val onPrintMenuToggle: () -> Unit,
    private val onPrintSettingsClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onPrintMenuToggle()
        onPrintSettingsClick()
    }
}
