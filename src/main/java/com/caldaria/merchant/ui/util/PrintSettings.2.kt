package com.caldaria.merchant.ui.util

/**
 * A missing receipt content section falls back to default settings instead of null.
 */
fun BluetoothPrintSettings.effectiveReceiptContent(): BluetoothReceiptContentSettings {
    return receiptContent ?: BluetoothReceiptContentSettings()
}

/**
 * Null means no override, so the stored default output mode and paper apply.
 */
fun PrintSettings.newOrderPrintOverride(): PrintConfigOverride? {
    return if (autoPrintA4AfterOrder) {
        PrintConfigOverride(
            outputMode = PrintOutputMode.SYSTEM,
            paperFormat = PrintPaperFormat.A4
        )
    } else {
        null
    }
}

/**
 * Any non-standard template gets compact monochrome output, and all four margins equal
 * format.marginMm.
 */
fun defaultPaperProfile(format: PrintPaperFormat): PaperProfile {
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

/**
 * Keyed by enum name, matching the format.name lookups in the repository.
 */
fun defaultPaperProfiles(): Map<String, PaperProfile> {
    return PrintPaperFormat.values().associate { it.name to defaultPaperProfile(it) }
}
