/*
 * Saves edited receipt content by replacing bluetooth.receiptContent as a whole in a copy of the
 * captured settings.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.util.BluetoothReceiptContentSettings
import com.caldaria.merchant.ui.util.PrintSettings

internal class ReceiptContentChangeHandler(
    private val onSave: (PrintSettings) -> Unit,
    private val settings: PrintSettings
) : (BluetoothReceiptContentSettings) -> Unit {
    /**
     * The default output mode stays as it is here, unlike in the format and device save actions.
     */
    override fun invoke(updated: BluetoothReceiptContentSettings) {
        onSave(settings.copy(bluetooth = settings.bluetooth.copy(receiptContent = updated)))
    }
}
