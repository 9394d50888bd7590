/*
 * Handles a new default output mode by saving it into the print settings. When Bluetooth is
 * chosen, it also asks for Bluetooth access straight away. The permission flags, device list,
 * message and dialog flag are Compose states shared with the screen that builds this handler.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.ui.util.BluetoothOrderPrinter
import com.caldaria.merchant.ui.util.BluetoothPrinterDevice
import com.caldaria.merchant.ui.util.PrintOutputMode
import com.caldaria.merchant.ui.util.PrintSettings

internal class OutputModeChange(
    private val settings: MutableState<PrintSettings>,
    private val context: Context,
    private val bluetoothPrinter: BluetoothOrderPrinter,
    private val bluetoothPermissionDenied: MutableState<Boolean>,
    private val pairedDevices: MutableState<List<BluetoothPrinterDevice>>,
    private val bluetoothMessage: MutableState<String?>,
    private val showBluetoothPermissionDialog: MutableState<Boolean>
) : Function1<PrintOutputMode, Unit> {
    override fun invoke(mode: PrintOutputMode) {
        // Saving happens first, so the chosen mode is stored whatever the Bluetooth request does
        // afterwards.
        savePrintSettings(context = context, settings = settings, updated = settings.value.copy(defaultOutputMode = mode))
        // Other modes are only saved and trigger no request.
        if (mode == PrintOutputMode.BLUETOOTH) {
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
