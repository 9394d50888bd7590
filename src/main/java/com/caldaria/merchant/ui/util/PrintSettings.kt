package com.caldaria.merchant.ui.util

/**
 * Every field has a default, so PrintSettings() builds with no arguments; A4 auto-print after an
 * order starts off.
 */
data class PrintSettings(
    val schemaVersion: Int = 1,
    val defaultOutputMode: PrintOutputMode = PrintOutputMode.SYSTEM,
    val defaultSystemPaper: PrintPaperFormat = PrintPaperFormat.A4,
    val paperProfiles: Map<String, PaperProfile> = defaultPaperProfiles(),
    val content: PrintContentSettings = PrintContentSettings(),
    val pdf: PdfPrintSettings = PdfPrintSettings(),
    val bluetooth: BluetoothPrintSettings = BluetoothPrintSettings(),
    val autoPrintA4AfterOrder: Boolean = false
)
