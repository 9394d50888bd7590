/*
 * Pairs a printer name with its address; data-class equality compares both strings.
 */
package com.caldaria.merchant.ui.util

data class BluetoothPrinterDevice(
    val name: String,
    val address: String
)
