/*
 * Checks the money and stock figures that the model's extension functions derive. The fixture
 * order has items worth 3 × 150 + 2 × 80 = 610, one restock of 1 bottle at 80, and one return of 1
 * bag of the 150 fertilizer. The tests cover receivable, paid, outstanding and refundable amounts,
 * the payment status set by withNormalizedPayments, and a product's reserved order stock and stock
 * status.
 */
package com.caldaria.merchant.data.model

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// MerchantApplication joins the build with the start chain; until then the plain Application hosts this.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OrderFiguresTest {
    private val order = Order(
        id = "o1", orderNumber = "DD1", customerName = "王大田", customerPhone = "13876543210", address = "",
        items = listOf(
            OrderItem("i1", "p1", "高效复合肥", price = 150.0, quantity = 3.0, unit = "袋"),
            OrderItem("i2", "p2", "农药", price = 80.0, quantity = 2.0, unit = "瓶")
        ),
        totalAmount = 610.0, status = OrderStatus.PENDING, createdAt = 1L,
        restockRecords = listOf(RestockRecord(orderId = "o1", items = listOf(RestockItem("i2", "农药", 1.0, "瓶", 80.0)))),
        returnRecords = listOf(ReturnRecord(orderId = "o1", items = listOf(ReturnItem("i1", "高效复合肥", 1.0, "袋"))))
    )

    /**
     * Payments default to a receipt that is not deleted.
     */
    private fun payment(id: String, amount: Double, type: OrderPaymentType = OrderPaymentType.RECEIPT, deleted: Boolean = false) =
        OrderPaymentRecord(id = id, orderId = "o1", type = type, amount = amount, isDeleted = deleted)

    @Test
    fun receivableCountsRestocksAndReturnsAndPaymentsNetRefunds() {
        // 610 + 80 restocked - 150 returned
        val paid = order.copy(paymentRecords = listOf(payment("a", 500.0), payment("b", 40.0, OrderPaymentType.REFUND), payment("c", 99.0, deleted = true)))
        // 610 + 80 − 150 = 540 receivable.
        assertEquals(540.0, paid.effectiveReceivableAmount(), 0.0)
        // 500 received less 40 refunded gives 460; the deleted 99 is not counted.
        assertEquals(460.0, paid.effectivePaidAmount(), 0.0)
        // 540 − 460 = 80 still owed, so nothing is refundable.
        assertEquals(80.0, paid.outstandingAmount(), 0.0)
        assertEquals(0.0, paid.refundableAmount(), 0.0)

        val overpaid = order.copy(paymentRecords = listOf(payment("a", 560.0)))
        assertEquals(0.0, overpaid.outstandingAmount(), 0.0)
        // Paying 560 against 540 leaves 0 owed, not −20, and the 20 overpaid becomes refundable.
        assertEquals(20.0, overpaid.refundableAmount(), 0.0)
    }

    @Test
    fun normalizingPaymentsSetsTheStatusFromWhatWasPaid() {
        // 100 paid of 540 gives PARTIAL.
        assertEquals(PaymentStatus.PARTIAL, order.copy(paymentRecords = listOf(payment("a", 100.0))).withNormalizedPayments().paymentStatus)
        // Exactly 540 paid gives PAID and sets payStatus to true.
        val full = order.copy(paymentRecords = listOf(payment("a", 540.0))).withNormalizedPayments()
        assertEquals(PaymentStatus.PAID to true, full.paymentStatus to full.payStatus)
        // 50 received and 50 refunded gives REFUNDED.
        assertEquals(PaymentStatus.REFUNDED, order.copy(paymentRecords = listOf(payment("a", 50.0), payment("b", 50.0, OrderPaymentType.REFUND))).withNormalizedPayments().paymentStatus)

        // A paid amount without records becomes one opening receipt, with the same id each time.
        val legacy = order.copy(paidAmount = 200.0).withNormalizedPayments()
        assertEquals(listOf(200.0), legacy.paymentRecords.map { it.amount })
        // Normalizing twice yields equal records, ids included.
        assertEquals(legacy.paymentRecords, order.copy(paidAmount = 200.0).withNormalizedPayments().paymentRecords)
        // 200 of 540 is PARTIAL, and paidAmount is recomputed from the new receipt as 200.
        assertEquals(PaymentStatus.PARTIAL to 200.0, legacy.paymentStatus to legacy.paidAmount)

        val unverified = order.copy(financialVerificationStatus = "UNVERIFIED", paidAmount = 200.0).withNormalizedPayments()
        // An UNVERIFIED order gets HISTORICAL_UNVERIFIED, and its paid amount is reported as 0,
        // not 200.
        assertEquals(PaymentStatus.HISTORICAL_UNVERIFIED to 0.0, unverified.paymentStatus to unverified.paidAmount)
    }

    @Test
    fun stockReservedForOrdersIsStockLessOrderableStock() {
        val product = Product(id = "p1", name = "高效复合肥", description = "", price = 150.0, unit = "袋", category = ProductCategory.FERTILIZER, stock = 25)
        // With no orderStock set, all 25 units can be ordered and none are reserved.
        assertEquals(25 to 0, product.effectiveOrderStock to product.reservedOrderStock)
        // An orderStock of 18 against a stock of 25 reserves 25 − 18 = 7.
        assertEquals(18 to 7, product.copy(orderStock = 18).let { it.effectiveOrderStock to it.reservedOrderStock })
        // An orderStock of 30 is above the stock of 25, and the reserve stays at 0 rather than −5.
        assertEquals(0, product.copy(orderStock = 30).reservedOrderStock)
        // Initializing copies the stock of 25 into orderStock.
        assertEquals(25, product.initializeOrderStock().orderStock)
        assertEquals(StockStatus.LOW, product.copy(stock = 10).stockStatus())
        assertEquals(StockStatus.CRITICAL, product.copy(stock = 3).stockStatus())
    }
}
