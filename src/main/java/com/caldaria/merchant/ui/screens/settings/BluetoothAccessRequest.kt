/*
 * Wraps requestBluetoothAccess as a no-argument callback, so a button can repeat the request
 * without passing anything itself. It holds the Bluetooth printer and four Compose states that the
 * request reads or updates.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.ui.util.BluetoothOrderPrinter
import com.caldaria.merchant.ui.util.BluetoothPrinterDevice

internal class BluetoothAccessRequest(
    private val bluetoothPrinter: BluetoothOrderPrinter,
    private val bluetoothPermissionDenied: MutableState<Boolean>,
    private val pairedDevices: MutableState<List<BluetoothPrinterDevice>>,
    private val bluetoothMessage: MutableState<String?>,
    private val showBluetoothPermissionDialog: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * Each call repeats the whole request, and the states it touches belong to whoever built this
     * object.
     */
    override fun invoke() {
        requestBluetoothAccess(
            bluetoothPrinter = bluetoothPrinter,
            bluetoothPermissionDenied = bluetoothPermissionDenied,
            pairedDevices = pairedDevices,
            bluetoothMessage = bluetoothMessage,
            showBluetoothPermissionDialog = showBluetoothPermissionDialog
        )
    }
}
