/*
 * Lists four printer families: laser, dot matrix, system receipt and Bluetooth.
 */
package com.caldaria.merchant.ui.screens.settings

internal enum class PrinterFamily {
    LASER,
    DOT_MATRIX,
    SYSTEM_RECEIPT,
    BLUETOOTH
}
