/*
 * Immutable PDF export options; the defaults give A4 paper, HIGH quality and colour output, with
 * every include and file-name flag on.
 */
package com.caldaria.merchant.ui.util

/**
 * Only the large-image product list layout defaults to off, and copy() can change any single
 * option.
 */
data class PdfPrintSettings(
    val paperFormat: PrintPaperFormat = PrintPaperFormat.A4,
    val quality: PdfQuality = PdfQuality.HIGH,
    val color: Boolean = true,
    val includeProductImages: Boolean = true,
    val includeQrCode: Boolean = true,
    val includeSignatures: Boolean = true,
    val fileNameStore: Boolean = true,
    val fileNameOrderNumber: Boolean = true,
    val fileNameDate: Boolean = true,
    val productListLargeImageLayout: Boolean = false
)
