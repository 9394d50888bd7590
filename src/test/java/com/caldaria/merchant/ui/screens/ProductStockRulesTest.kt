/*
 * Checks two rules without composing a screen. stockReportFilter splits products into low-stock
 * and out-of-stock sets. loadProductFlows turns records stored in StockRepository into flows
 * ordered newest first and typed by operation and reason.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.model.enums.BillSubType
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.ui.screens.erp.loadProductFlows
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.Instant

// MerchantApplication joins the build with the start chain; until then the plain Application hosts this.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProductStockRulesTest {
    /**
     * Thresholds 10 and 3 are the same for every product, so only stock decides each case.
     */
    private fun product(id: String, stock: Int) = Product(
        id = id, name = id, description = "", price = 10.0, unit = "袋",
        category = ProductCategory.FERTILIZER, stock = stock, lowStockThreshold = 10, criticalStockThreshold = 3
    )

    @Test
    fun stockReportFiltersLowAndOutOfStockApart() {
        val products = listOf(product("full", 50), product("low", 8), product("critical", 2), product("none", 0))

        // 8 and 2 count as low and 50 does not; 0 is kept out of the low list, and input order is
        // kept.
        assertEquals(listOf("low", "critical"), stockReportFilter(products, lowStockOnly = true, outOfStockOnly = false).map { it.id })
        // Only stock 0 counts as out of stock.
        assertEquals(listOf("none"), stockReportFilter(products, lowStockOnly = false, outOfStockOnly = true).map { it.id })
        // With both flags off nothing is filtered: all 4 remain.
        assertEquals(4, stockReportFilter(products, lowStockOnly = false, outOfStockOnly = false).size)
    }

    @Test
    fun stockFlowClassifiesRecordsByTypeAndReason() {
        // beforeQuantity and afterQuantity are 0 throughout; only type, reason, timestamp and
        // batch number feed the checks.
        fun record(id: String, type: StockOperationType, quantity: Int, reason: String, at: Long) = StockRecord(
            id = id, productId = "flow-p", productName = "尿素", operationType = type, quantity = quantity,
            beforeQuantity = 0, afterQuantity = 0, unit = "袋", operatedBy = "店员", reason = reason,
            batchNumber = "B7", timestamp = Instant.ofEpochMilli(at)
        )
        // Merged into StockRepository, which loadProductFlows reads by product id.
        StockRepository.mergeRecords(
            listOf(
                record("r1", StockOperationType.INCREMENT, 10, "采购入库", 1_000),
                record("r2", StockOperationType.INCREMENT, 2, "退货入库", 2_000),
                record("r3", StockOperationType.DECREMENT, 3, "配送出库", 3_000)
            )
        )

        val flows = loadProductFlows("flow-p")

        // Timestamps of 3000, 2000 and 1000 ms come back newest first.
        assertEquals(listOf("r3", "r2", "r1"), flows.map { it.id })
        // The two INCREMENT records split by reason: 采购入库 to PURCHASE_INBOUND and 退货入库 to
        // RETURN_INBOUND; the DECREMENT with 配送出库 becomes DELIVERY_OUTBOUND.
        assertEquals(
            listOf(BillSubType.DELIVERY_OUTBOUND, BillSubType.RETURN_INBOUND, BillSubType.PURCHASE_INBOUND),
            flows.map { it.billSubType }
        )
        // With no order linked, the link text is the batch and the bill falls back to the batch number.
        assertEquals("批次#B7", flows.first().linkNumber)
        assertEquals("B7", flows.first().headerId)
    }
}
