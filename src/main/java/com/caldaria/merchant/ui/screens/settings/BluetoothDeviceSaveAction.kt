/*
 * Saves a chosen paired printer by copying the captured settings, making Bluetooth the default
 * output mode and storing the device's name and address.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.util.BluetoothPrinterDevice
import com.caldaria.merchant.ui.util.PrintOutputMode
import com.caldaria.merchant.ui.util.PrintSettings

internal class BluetoothDeviceSaveAction(
    private val onSave: (PrintSettings) -> Unit,
    private val settings: PrintSettings,
    private val device: BluetoothPrinterDevice
) : () -> Unit {
    /**
     * Both changes go into a single onSave call, so the mode switch and the new printer are saved
     * together.
     */
    override fun invoke() {
        onSave(
            settings.copy(
                defaultOutputMode = PrintOutputMode.BLUETOOTH,
                bluetooth = settings.bluetooth.copy(
                    printerName = device.name,
                    printerAddress = device.address
                )
            )
        )
    }
}
