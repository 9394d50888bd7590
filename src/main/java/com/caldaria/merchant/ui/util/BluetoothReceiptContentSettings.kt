package com.caldaria.merchant.ui.util

/**
 * 蓝牙小票可选择输出的信息块。
 */
data class BluetoothReceiptContentSettings(
    val showQrCode: Boolean = true,
    val qrCodeSizeDots: Int = 152,
    val showStoreName: Boolean = true,
    val showStorePhone: Boolean = true,
    val showStoreAddress: Boolean = true,
    val showCustomerName: Boolean = true,
    val showCustomerPhone: Boolean = true,
    val showCustomerAddress: Boolean = true,
    val showOrderDate: Boolean = true,
    val showOrderStatus: Boolean = true,
    val showUnitPrice: Boolean = true,
    val showItemSubtotal: Boolean = true,
    val showRemarks: Boolean = true,
    val showSalesSignature: Boolean = true,
    val showCustomerSignature: Boolean = true,
    val showFooter: Boolean = true,
    val showPrintTime: Boolean = true
)
