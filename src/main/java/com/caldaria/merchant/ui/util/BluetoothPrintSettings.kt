package com.caldaria.merchant.ui.util

/**
 * 蓝牙打印设置。
 */
data class BluetoothPrintSettings(
    val format: BluetoothReceiptFormat = BluetoothReceiptFormat.RECEIPT_80,
    val printerName: String? = null,
    val printerAddress: String? = null,
    val lineWidth58: Int = 32,
    val lineWidth80: Int = 48,
    val feedLines: Int = 4,
    val autoCut: Boolean = true,
    val copies: Int = 1,
    val retryOnce: Boolean = true,
    /** 小票信息开关：控制 QR、店铺、买家、表格、签名与打印时间的显示。 */
    val receiptContent: BluetoothReceiptContentSettings? = null
)
