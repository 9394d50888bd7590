/*
 * Saves a chosen receipt format and, in the same onSave call, makes Bluetooth the default output
 * mode.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.util.BluetoothReceiptFormat
import com.caldaria.merchant.ui.util.PrintOutputMode
import com.caldaria.merchant.ui.util.PrintSettings

internal class ReceiptFormatSaveAction(
    private val onSave: (PrintSettings) -> Unit,
    private val settings: PrintSettings
) : (BluetoothReceiptFormat) -> Unit {
    /**
     * Example: if defaultOutputMode holds another mode, picking any format switches it to
     * BLUETOOTH. All other settings fields are kept.
     */
    override fun invoke(format: BluetoothReceiptFormat) {
        onSave(
            settings.copy(
                defaultOutputMode = PrintOutputMode.BLUETOOTH,
                bluetooth = settings.bluetooth.copy(format = format)
            )
        )
    }
}
