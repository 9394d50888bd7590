package com.caldaria.merchant.ui.util

import android.print.PrintAttributes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PrintPaperRulesTest {
    @Test
    fun paperWidthsReachThePrintFramework() {
        assertEquals(PrintAttributes.MediaSize.ISO_A4, PrintPaperFormat.A4.toMediaSize())
        assertEquals(PrintAttributes.MediaSize.ISO_A5, PrintPaperFormat.A5.toMediaSize())
        // Custom papers go in mils: 241 mm is 9.49 in, 80 mm is 3.15 in.
        assertEquals(9488, PrintPaperFormat.DOT_MATRIX_241.toMediaSize().widthMils)
        assertEquals(7480, PrintPaperFormat.DOT_MATRIX_190.toMediaSize().widthMils)
        assertEquals(3150, PrintPaperFormat.SYSTEM_RECEIPT_80.toMediaSize().widthMils)
    }

    @Test
    fun onlyStandardPaperDefaultsToBrandColour() {
        val a4 = defaultPaperProfile(PrintPaperFormat.A4)
        assertEquals(PrintColorMode.BRAND, a4.colorMode)
        assertEquals(PrintDensity.STANDARD, a4.density)
        val dotMatrix = defaultPaperProfile(PrintPaperFormat.DOT_MATRIX_190)
        assertEquals(PrintColorMode.MONOCHROME, dotMatrix.colorMode)
        assertEquals(PrintDensity.COMPACT, dotMatrix.density)
        assertEquals(PrintPaperFormat.DOT_MATRIX_190.marginMm, dotMatrix.marginLeftMm)
        assertEquals(PrintPaperFormat.values().map { it.name }.toSet(), defaultPaperProfiles().keys)
    }
}
