/*
 * Menu action that prints the order through printWithSavedDefaults. It hands over the selected
 * Bluetooth receipt format, the permission-dialog flag, the printer, and loadBluetoothPrinters as
 * the printer-picker callback. The MutableState holders are passed as they are, so the callee gets
 * the holders rather than snapshots of their values.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.ui.util.BluetoothOrderPrinter
import com.caldaria.merchant.ui.util.BluetoothReceiptFormat
import kotlinx.coroutines.CoroutineScope

internal class PrintWithSavedDefaultsAction(
    private val onPrintMenuToggle: () -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val order: Order,
    private val selectedBluetoothFormat: MutableState<BluetoothReceiptFormat>,
    private val showBluetoothPermissionDialog: MutableState<Boolean>,
    private val bluetoothPrinter: BluetoothOrderPrinter,
    private val loadBluetoothPrinters: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        printWithSavedDefaults(
            context = context,
            scope = scope,
            order = order,
            receiptFormat = selectedBluetoothFormat,
            showBtPermission = showBluetoothPermissionDialog,
            printer = bluetoothPrinter,
            showPrinterPicker = loadBluetoothPrinters,
        )
        // The toggle runs only if printWithSavedDefaults returns normally; an exception from it
        // skips closing the menu.
        onPrintMenuToggle()
    }
}
