/*
 * Saves a new receipt blank-line count by rebuilding the nesting: receiptContent inside bluetooth
 * inside settings.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.util.BluetoothReceiptContentSettings
import com.caldaria.merchant.ui.util.PrintSettings

private class ReceiptBlankLinesChangeHandler(
    private val onSave: (PrintSettings) -> Unit,
    private val settings: PrintSettings,
    private val receiptContent: BluetoothReceiptContentSettings
) : (Int) -> Unit {
    /**
     * The base is the passed receiptContent, not settings.bluetooth.receiptContent. Any other
     * changes it carries are therefore saved along with blankLines.
     */
    override fun invoke(blankLines: Int) {
        onSave(
            settings.copy(
                bluetooth = settings.bluetooth.copy(
                    receiptContent = receiptContent.copy(blankLines = blankLines)
                )
            )
        )
    }
}
