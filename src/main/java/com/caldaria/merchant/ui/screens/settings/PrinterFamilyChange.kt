/*
 * Opens a printer family on the settings screen by storing it in the shared family state. Opening
 * the Bluetooth family also requests Bluetooth access, which updates the paired devices, the
 * permission flags and the message. A non-null family hides the top-bar reset action, and it is
 * required before calibration printing.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.ui.util.BluetoothOrderPrinter
import com.caldaria.merchant.ui.util.BluetoothPrinterDevice

internal class PrinterFamilyChange(
    private val family: MutableState<PrinterFamily?>,
    private val bluetoothPrinter: BluetoothOrderPrinter,
    private val bluetoothPermissionDenied: MutableState<Boolean>,
    private val pairedDevices: MutableState<List<BluetoothPrinterDevice>>,
    private val bluetoothMessage: MutableState<String?>,
    private val showBluetoothPermissionDialog: MutableState<Boolean>
) : Function1<PrinterFamily, Unit> {
    override fun invoke(opened: PrinterFamily) {
        // The family is set before the request, so the Bluetooth view is already open while access
        // is being asked for.
        family.value = opened
        if (opened == PrinterFamily.BLUETOOTH) {
            requestBluetoothAccess(
                bluetoothPrinter = bluetoothPrinter,
                bluetoothPermissionDenied = bluetoothPermissionDenied,
                pairedDevices = pairedDevices,
                bluetoothMessage = bluetoothMessage,
                showBluetoothPermissionDialog = showBluetoothPermissionDialog
            )
        }
    }
}
