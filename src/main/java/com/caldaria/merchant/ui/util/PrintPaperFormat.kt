package com.caldaria.merchant.ui.util

import android.print.PrintAttributes

/**
 * Paper for system (Android print framework) printing. cssPageSize goes into `@page { size }`;
 * sizes are in millimetres and font sizes in points.
 */
enum class PrintPaperFormat(
    val displayName: String,
    val widthMm: Int,
    val heightMm: Int,
    val cssPageSize: String,
    val marginMm: Int,
    val bodyFontPt: Double,
    val titleFontPt: Double,
    val qrCodeMm: Int,
    val productImageMm: Int,
    val templateKind: PrintTemplateKind
) {
    A4("A4", 210, 297, "A4", 10, 10.5, 18.0, 22, 14, PrintTemplateKind.STANDARD),
    A5("A5", 148, 210, "A5", 7, 9.0, 15.0, 18, 11, PrintTemplateKind.STANDARD),
    DOT_MATRIX_241("针式 241mm", 241, 140, "241mm 140mm", 5, 10.0, 14.0, 12, 0, PrintTemplateKind.DOT_MATRIX),
    DOT_MATRIX_190("针式 190mm", 190, 140, "190mm 140mm", 4, 9.5, 13.0, 12, 0, PrintTemplateKind.DOT_MATRIX),
    SYSTEM_RECEIPT_80("小票 80mm", 80, 297, "80mm 297mm", 3, 8.5, 11.0, 12, 0, PrintTemplateKind.SYSTEM_RECEIPT);

    /** ISO sizes for A4 and A5; the other papers as custom sizes in mils (thousandths of an inch). */
    fun toMediaSize(): PrintAttributes.MediaSize = when (this) {
        A4 -> PrintAttributes.MediaSize.ISO_A4
        A5 -> PrintAttributes.MediaSize.ISO_A5
        else -> PrintAttributes.MediaSize(name, displayName, mmToMils(widthMm), mmToMils(heightMm))
    }

    private fun mmToMils(mm: Int): Int = Math.round(mm * 1000 / 25.4).toInt()
}
