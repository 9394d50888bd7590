/*
 * Prints a test page on the Bluetooth printer chosen in the print settings and reports the outcome
 * with toasts. It matches the saved printer address against the paired devices. If nothing
 * matches, it shows a toast and stops. Otherwise it prints in a coroutine on the given scope.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.util.BluetoothOrderPrinter
import com.caldaria.merchant.ui.util.BluetoothPrinterDevice
import com.caldaria.merchant.ui.util.PrintSettings
import com.caldaria.merchant.utils.appString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PrintTestPageAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val pairedDevices: MutableState<List<BluetoothPrinterDevice>>,
    private val settings: MutableState<PrintSettings>,
    private val bluetoothPrinter: BluetoothOrderPrinter
) : () -> Unit {
    override fun invoke() {
                    val selectedAddress = settings.value.bluetooth.printerAddress
                    // The match must be exact. An empty device list, or a saved address no longer
                    // among the paired devices, gives null.
                    val selectedDevice = pairedDevices.value.firstOrNull { it.address == selectedAddress }
                    if (selectedDevice == null) {
                        Toast.makeText(context, appString(R.string.auto_l10n_125cf9aa23bb), Toast.LENGTH_SHORT).show()
                    } else {
                        // Printing is launched, so invoke returns before the print finishes.
                        scope.launch {
                            runCatching {
                                // settings.value is read again inside the coroutine, so format and
                                // printer settings are those current when it runs.
                                bluetoothPrinter.printTestPage(
                                    selectedDevice,
                                    settings.value.bluetooth.format,
                                    settings.value.bluetooth
                                )
                            }.onSuccess {
                                Toast.makeText(context, appString(R.string.auto_l10n_57d717800fcb), Toast.LENGTH_SHORT).show()
                            }.onFailure { error ->
                                Toast.makeText(context, appString(R.string.auto_l10n_bf141e5da050, error.message), Toast.LENGTH_LONG).show()
                            }
                        }
                    }
    }
}
