/*
 * Optional print settings; each field defaults to null when no value is given.
 */
package com.caldaria.merchant.ui.util

data class PrintConfigOverride(
    val outputMode: PrintOutputMode? = null,
    val paperFormat: PrintPaperFormat? = null,
    val bluetoothFormat: BluetoothReceiptFormat? = null,
    val bluetoothDevice: BluetoothPrinterDevice? = null
)
