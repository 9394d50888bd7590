/*
 * Checks the pure rules behind receipt-photo drafts and restocking, with no screen involved. The
 * tests reconcile a recognized total against the draft lines and decide when a draft can be saved.
 * They turn lines into temporary non-stock order items and check how a restock changes an order's
 * status.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.RestockItem
import com.caldaria.merchant.data.model.RestockRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// MerchantApplication joins the build with the start chain; until then the plain Application hosts this.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OrderScreenRulesTest {
    /**
     * Line one gives 3 × 150 = 450. Line two has a written amount of 150, which stands in place of
     * 2 × 80 = 160.
     */
    private val lines = listOf(
        ReceiptDraftLine(productName = "复合肥", unit = "袋", quantityText = "3", priceText = "150"),
        ReceiptDraftLine(productName = "农药", quantityText = "2", priceText = "80", amountText = "150")
    )

    @Test
    fun recognizedTotalIsReconciledAgainstTheLines() {
        // 3 × 150, then the written amount 150 wins over 2 × 80
        assertEquals(600.0, calculateReceiptLineTotal(lines), 0.0)
        // An empty recognized total gives no difference.
        assertEquals(0.0, receiptTotalDifference("", lines), 0.0)
        // A recognized total of 0 falls back to the line total of 600.
        assertEquals(600.0, resolveReceiptOrderTotal("0", lines), 0.0)
        // `¥610` parses as 610, and 610 − 600 = 10.
        assertEquals(10.0, receiptTotalDifference("¥610", lines), 0.0)
        // The thousands comma is accepted, so `1,200` wins over the line total.
        assertEquals(1200.0, resolveReceiptOrderTotal("1,200", lines), 0.0)
    }

    @Test
    fun draftIsSavableOnlyWithNamedLinesAndBecomesNonStockItems() {
        assertFalse(isReceiptDraftSavable(emptyList()))
        // A single line whose name is blank makes the whole draft unsavable.
        assertFalse(isReceiptDraftSavable(lines + ReceiptDraftLine(productName = " ", priceText = "5")))
        // A line without a quantity counts as one unit.
        val single = ReceiptDraftLine(productName = "薄膜", priceText = "35")
        assertTrue(isReceiptDraftSavable(lines + single))

        val items = buildTemporaryReceiptOrderItems(lines + single)
        assertEquals(listOf(450.0, 150.0, 35.0), items.map { it.subTotal })
        assertEquals(listOf(150.0, 80.0, 35.0), items.map { it.price })
        // Lines without a unit get `件`.
        assertEquals(listOf("袋", "件", "件"), items.map { it.unit })
        assertTrue(items.all { it.isTemporaryNonStock })
    }

    @Test
    fun restockSendsACompletedOrderBackToPending() {
        val order = Order(
            id = "o1", orderNumber = "DD1", customerName = "王大田", customerPhone = "", address = "",
            items = listOf(OrderItem("i1", "p1", "复合肥", price = 150.0, quantity = 3.0, unit = "袋")),
            totalAmount = 450.0, status = OrderStatus.COMPLETED, createdAt = 1L
        )
        val record = RestockRecord(orderId = "o1", items = listOf(RestockItem("i1", "复合肥", 2.0, "袋", 150.0)))
        val restocked = order.withRestock(record)
        assertEquals(OrderStatus.PENDING to listOf(record), restocked.status to restocked.restockRecords)
        // Only a completed order goes back to pending; a shipping one keeps its status.
        assertEquals(OrderStatus.SHIPPING, order.copy(status = OrderStatus.SHIPPING).withRestock(record).status)
    }
}
