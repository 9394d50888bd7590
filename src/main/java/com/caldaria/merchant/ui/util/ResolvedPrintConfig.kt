/*
 * Holds one resolved set of print settings (output mode, paper, content, PDF and Bluetooth
 * options) plus an optional Bluetooth device.
 */
package com.caldaria.merchant.ui.util

data class ResolvedPrintConfig(
    val outputMode: PrintOutputMode,
    val paperFormat: PrintPaperFormat,
    val paperProfile: PaperProfile,
    val content: PrintContentSettings,
    val pdf: PdfPrintSettings,
    val bluetooth: BluetoothPrintSettings,
    val bluetoothFormat: BluetoothReceiptFormat,
    val bluetoothDevice: BluetoothPrinterDevice?
)
