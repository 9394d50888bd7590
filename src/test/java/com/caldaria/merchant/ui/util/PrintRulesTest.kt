/*
 * Checks the printing rules that need no print service: how each paper format maps to a MediaSize,
 * which colour mode, density and margins each paper gets by default, and that text from an order
 * is HTML-escaped before it goes into a printed page.
 */
package com.caldaria.merchant.ui.util

import android.app.Application
import android.print.PrintAttributes
import androidx.test.core.app.ApplicationProvider
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PrintRulesTest {
    @Test
    fun paperWidthsReachThePrintFramework() {
        assertEquals(PrintAttributes.MediaSize.ISO_A4, PrintPaperFormat.A4.toMediaSize())
        assertEquals(PrintAttributes.MediaSize.ISO_A5, PrintPaperFormat.A5.toMediaSize())
        // Custom papers go in mils: 241 mm is 9.49 in, 80 mm is 3.15 in.
        assertEquals(9488, PrintPaperFormat.DOT_MATRIX_241.toMediaSize().widthMils)
        // 190 mm / 25.4 = 7.480 in, which is 7480 mils.
        assertEquals(7480, PrintPaperFormat.DOT_MATRIX_190.toMediaSize().widthMils)
        assertEquals(3150, PrintPaperFormat.SYSTEM_RECEIPT_80.toMediaSize().widthMils)
    }

    @Test
    fun onlyStandardPaperDefaultsToBrandColour() {
        // A4 defaults to brand colour at standard density.
        val a4 = defaultPaperProfile(PrintPaperFormat.A4)
        assertEquals(PrintColorMode.BRAND, a4.colorMode)
        assertEquals(PrintDensity.STANDARD, a4.density)
        // Dot-matrix paper defaults to monochrome at compact density, and its left margin comes
        // from the format's own marginMm.
        val dotMatrix = defaultPaperProfile(PrintPaperFormat.DOT_MATRIX_190)
        assertEquals(PrintColorMode.MONOCHROME, dotMatrix.colorMode)
        assertEquals(PrintDensity.COMPACT, dotMatrix.density)
        assertEquals(PrintPaperFormat.DOT_MATRIX_190.marginMm, dotMatrix.marginLeftMm)
        // There is exactly one default profile per paper format, keyed by the enum name.
        assertEquals(PrintPaperFormat.values().map { it.name }.toSet(), defaultPaperProfiles().keys)
    }

    @Test
    fun customerTextIsEscapedInPrintedHtml() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val order = Order(
            id = "o1", orderNumber = "SO-<1>", customerName = "<b>\"张&三'</b>", customerPhone = "", address = "",
            items = listOf(OrderItem("i1", "p1", "<script>x</script>", 10.0, 1.0, "袋")),
            totalAmount = 10.0, status = OrderStatus.COMPLETED, createdAt = 0L
        )
        // The customer name, order number and product name all hold markup characters. The page
        // must show them as text and never as tags.
        val html = HtmlBuilder(context).buildOrderHtml(order)
        // All five characters <, >, ", & and ' become entities.
        assertTrue(html.contains("&lt;b&gt;&quot;张&amp;三&#39;&lt;/b&gt;"))
        assertTrue(html.contains("SO-&lt;1&gt;"))
        // The product's script tag must not survive in raw form.
        assertFalse(html.contains("<script>x"))
    }
}
