/*
 * Collects every print preference in one defaulted value, and derives the per-format paper
 * profiles and the new-order override from it.
 */
package com.caldaria.merchant.ui.util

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

/**
 * Substitutes default receipt content when none is stored, so the result is never null.
 */
fun BluetoothPrintSettings.effectiveReceiptContent(): BluetoothReceiptContentSettings {
    return receiptContent ?: BluetoothReceiptContentSettings()
}

fun PrintSettings.newOrderPrintOverride(): PrintConfigOverride? {
    // With auto-print on, new orders are forced to system output on A4; otherwise the result is
    // null.
    return if (autoPrintA4AfterOrder) {
        PrintConfigOverride(
            outputMode = PrintOutputMode.SYSTEM,
            paperFormat = PrintPaperFormat.A4
        )
    } else {
        null
    }
}

fun defaultPaperProfile(format: PrintPaperFormat): PaperProfile {
    // Non-STANDARD templates get compact, monochrome profiles, and the format's one margin value
    // fills all four sides.
    val compact = format.templateKind != PrintTemplateKind.STANDARD
    return PaperProfile(
        marginTopMm = format.marginMm,
        marginBottomMm = format.marginMm,
        marginLeftMm = format.marginMm,
        marginRightMm = format.marginMm,
        density = if (compact) PrintDensity.COMPACT else PrintDensity.STANDARD,
        colorMode = if (compact) PrintColorMode.MONOCHROME else PrintColorMode.BRAND
    )
}

fun defaultPaperProfiles(): Map<String, PaperProfile> {
    // Keyed by enum name, with one entry per paper format.
    return PrintPaperFormat.values().associate { it.name to defaultPaperProfile(it) }
}
