package com.caldaria.merchant.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.ui.util.BluetoothOrderPrinter
import com.caldaria.merchant.ui.util.BluetoothPrinterDevice
import com.caldaria.merchant.ui.util.BluetoothReceiptFormat
import com.caldaria.merchant.ui.util.PrintHelper
import com.caldaria.merchant.ui.util.PrintOutputMode
import com.caldaria.merchant.ui.util.PrintSettingsRepository
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun orderDetailHeaderLambda116(state: MutableState<Boolean>) = state.value

private fun orderDetailHeaderLambda117(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun orderDetailHeaderLambda119(state: MutableState<Boolean>) = state.value

private fun orderDetailHeaderLambda120(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun orderDetailHeaderLambda122(state: MutableState<BluetoothReceiptFormat>) = state.value

private fun orderDetailHeaderLambda125(state: MutableState<List<BluetoothPrinterDevice>>) = state.value

private fun orderDetailHeaderLambda128(state: MutableState<String>) = state.value

private fun orderDetailHeaderLambda131(state: MutableState<Boolean>) = state.value

private fun orderDetailHeaderLambda132(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun orderDetailHeaderLambda134(state: MutableState<Boolean>) = state.value

private fun orderDetailHeaderLambda135(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun orderDetailHeaderLambda137(state: MutableState<Boolean>) = state.value

private fun orderDetailHeaderLambda138(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun orderDetailHeaderLambda140(state: MutableState<Boolean>) = state.value

private fun orderDetailHeaderLambda141(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Remembers the chosen receipt format, then either asks for the Bluetooth permission
// or opens the printer picker.
private fun openBluetoothPrinterPicker(
    context: Context,
    showPrinterPicker: () -> Unit,
    receiptFormat: MutableState<BluetoothReceiptFormat>,
    showBtPermission: MutableState<Boolean>,
    format: BluetoothReceiptFormat
) {
    // The format is stored before the permission check, so it is set whether the prompt or the
    // picker is shown.
    orderDetailHeaderLambda123(receiptFormat, format)
    // BLUETOOTH_CONNECT is a runtime permission only from API 31 (S). Older versions skip this
    // check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val connectGranted =
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        if (!connectGranted) {
            orderDetailHeaderLambda132(showBtPermission, true)
            // The picker is not opened here; only the permission prompt flag is raised.
            return
        }
    }
    showPrinterPicker()
}

// Prints the order with the saved print settings; falls back to the printer picker
// when the saved Bluetooth printer is not among the paired devices.
private fun printWithSavedDefaults(
    context: Context,
    scope: CoroutineScope,
    order: Order,
    receiptFormat: MutableState<BluetoothReceiptFormat>,
    showBtPermission: MutableState<Boolean>,
    printer: BluetoothOrderPrinter,
    showPrinterPicker: () -> Unit
) {
    val defaults = PrintSettingsRepository.resolveOrderPrintConfig(context)
    // System printing needs no Bluetooth permission, so it is handled before any Bluetooth check.
    if (defaults.outputMode == PrintOutputMode.SYSTEM) {
        scope.launch {
            runCatching {
                // The cast throws when the context is not an Activity. runCatching catches that
                // failure too, so it appears as the long error toast.
                val helper = PrintHelper(context as Activity)
                helper.printOrder(order)
            }.onFailure { e ->
                Toast.makeText(
                    context,
                    appString(
                        R.string.auto_l10n_77158dffc2a1,
                        e.message ?: appString(R.string.auto_l10n_fc09d3beaa6b)
                    ),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // This return keeps the Bluetooth path from running after a system print has been
        // launched.
        return
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val connectGranted =
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        if (!connectGranted) {
            // The saved format is stored before the prompt, so the format state matches the saved
            // settings on this path as well.
            orderDetailHeaderLambda123(receiptFormat, defaults.bluetoothFormat)
            orderDetailHeaderLambda132(showBtPermission, true)
            return
        }
    }
    // This runs on the calling thread, outside the scope. If it fails, a short toast is shown and
    // nothing is printed, and neither the picker nor the permission prompt opens.
    runCatching { printer.getPairedPrinters() }
        .onFailure { e ->
            Toast.makeText(
                context,
                e.message ?: appString(R.string.auto_l10n_0ae3fa460259),
                Toast.LENGTH_SHORT
            ).show()
        }
        .onSuccess { devices ->
            val target = defaults.bluetoothDevice?.let { saved ->
                devices.firstOrNull { it.address == saved.address }
            }
            // target is null when no device was saved or the saved address is not among the paired
            // devices. Devices are matched only by address.
            if (target == null) {
                // The permission check was already passed above, so on API 31+ this stores the
                // saved format and goes straight to the picker.
                openBluetoothPrinterPicker(
                    context = context,
                    showPrinterPicker = showPrinterPicker,
                    receiptFormat = receiptFormat,
                    showBtPermission = showBtPermission,
                    format = defaults.bluetoothFormat,
                )
                return@onSuccess
            }
            // Printing runs in the coroutine, and the success or failure toast is shown only when
            // it finishes.
            scope.launch {
                runCatching {
                    printer.printOrder(
                        order,
                        target,
                        defaults.bluetoothFormat,
                        defaults.bluetooth,
                    )
                }.onSuccess {
                    Toast.makeText(
                        context,
                        appString(R.string.auto_l10n_61ce705829cf),
                        Toast.LENGTH_SHORT,
                    ).show()
                }.onFailure { e ->
                    Toast.makeText(
                        context,
                        appString(
                            R.string.auto_l10n_bbeb1d2c0427,
                            e.message ?: appString(R.string.auto_l10n_05dae176c7ad),
                        ),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
}
