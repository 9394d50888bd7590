/*
 * Per-section show or hide switches for a printed order, covering store and customer details,
 * prices, images, QR code, signatures, footer and print time.
 */
package com.caldaria.merchant.ui.util

/**
 * All switches default to shown except showElectronicSeal, and electronicSealImageUri stays null
 * until a seal image is set.
 */
data class PrintContentSettings(
    val showLogo: Boolean = true,
    val showStoreName: Boolean = true,
    val showStorePhone: Boolean = true,
    val showStoreAddress: Boolean = true,
    val showCustomerName: Boolean = true,
    val showCustomerPhone: Boolean = true,
    val showCustomerAddress: Boolean = true,
    val showOrderDate: Boolean = true,
    val showOrderStatus: Boolean = true,
    val showProductImages: Boolean = true,
    val showUnitPrice: Boolean = true,
    val showItemSubtotal: Boolean = true,
    val showQrCode: Boolean = true,
    val showRemarks: Boolean = true,
    val showSalesSignature: Boolean = true,
    val showCustomerSignature: Boolean = true,
    val showSignatureDate: Boolean = true,
    val showElectronicSeal: Boolean = false,
    val electronicSealImageUri: String? = null,
    val showFooter: Boolean = true,
    val showPrintTime: Boolean = true
)
