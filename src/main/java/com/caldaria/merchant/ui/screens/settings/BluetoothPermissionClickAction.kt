/*
 * Drives one button: without connect permission it runs onRequestBluetooth, otherwise it runs
 * onTestPrint.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.util.BluetoothOrderPrinter

internal class BluetoothPermissionClickAction(
    private val bluetoothPrinter: BluetoothOrderPrinter,
    private val onRequestBluetooth: () -> Unit,
    private val onTestPrint: () -> Unit
) : () -> Unit {
    /**
     * Permission is checked on each click, so a grant after construction takes effect at once.
     */
    override fun invoke() {
        (if (!bluetoothPrinter.hasConnectPermission()) onRequestBluetooth else onTestPrint)()
    }
}
