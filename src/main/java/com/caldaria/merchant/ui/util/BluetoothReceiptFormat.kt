/*
 * Defines two receipt widths, each with a label, a description and a count of characters per line.
 */
package com.caldaria.merchant.ui.util

enum class BluetoothReceiptFormat(
    val displayName: String,
    val description: String,
    val lineWidth: Int
) {
    RECEIPT_58(
        displayName = "蓝牙小票 58mm",
        description = "约48mm可打印宽度 · 32字符 · 连续走纸",
        lineWidth = 32
    ),
    /**
     * Its 48 equals the lineWidth80 default in BluetoothPrintSettings.
     */
    RECEIPT_80(
        displayName = "蓝牙小票 80mm",
        description = "约72mm可打印宽度 · 48字符 · 连续走纸",
        lineWidth = 48
    )
}
