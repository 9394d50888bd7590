/*
 * Checks the profit rules on fixed data, with no server involved. The purchase batches seeded
 * before each test give urea an average cost of 70. Seed oil has no batch at all. The first test
 * checks one order's profit, its hint for unstocked products and its per-item breakdown. The
 * second test runs calculateProfitData over one week and compares it with the week before. That
 * week is chosen by each order's createdAt and status.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.data.model.calculateProfit
import com.caldaria.merchant.data.model.calculateProfitSummary
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// MerchantApplication joins the build with the start chain; until then the plain Application hosts this.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProfitRulesTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L
    /**
     * Any fixed instant works here; the tests only use offsets from it.
     */
    private val start = 100 * day
    /**
     * The window [start, end] is seven days. Order D, created exactly at end, is expected to fall
     * outside it.
     */
    private val end = start + 7 * day

    /**
     * The batch repository is global and keyed by shop, here the null shop. Each test seeds it,
     * and clear() empties it afterwards, so no other test sees these costs.
     */
    @Before
    fun stockIn() {
        // Seed: 10 bags bought at 60 and 10 at 80 (average cost 70); seed oil never stocked.
        PurchaseBatchRepository.replaceBatchesForShop(null, listOf(batch("b1", 60.0), batch("b2", 80.0)))
    }

    @After
    fun clear() = PurchaseBatchRepository.replaceBatchesForShop(null, emptyList())

    /**
     * Each batch holds 10 bags, so the average is (10 × 60 + 10 × 80) / 20 = 70.
     */
    private fun batch(id: String, cost: Double) = PurchaseBatch(
        id = id, batchNumber = id, productId = "urea", productName = "尿素", quantity = 10, unitCost = cost,
        totalCost = cost * 10, remainingQuantity = 10, unit = "袋", purchaseDate = 0L, operatedBy = "老板"
    )

    /**
     * totalAmount is summed from the items' subTotal, so the amount always matches the items.
     * Orders default to COMPLETED unless a status is passed.
     */
    private fun order(id: String, at: Long, customer: String, vararg items: OrderItem, status: OrderStatus = OrderStatus.COMPLETED) =
        Order(
            id = id, orderNumber = id, customerId = customer, customerName = customer, customerPhone = "", address = "",
            items = items.toList(), totalAmount = items.sumOf { it.subTotal }, status = status, createdAt = at
        )

    /**
     * The productId "urea" matches the seeded batches, so these items get the average cost. Oil's
     * "oil" matches none.
     */
    private fun urea(qty: Double, price: Double = 100.0) = OrderItem("u$qty", "urea", "尿素", price, qty, "袋")
    private fun oil(qty: Double) = OrderItem("o$qty", "oil", "菜籽油", 50.0, qty, "桶")

    @Test
    fun anOrdersProfitIsSalesLessAverageCostOfStockedProductsOnly() {
        // Sales are 2 × 100 + 1 × 50 = 250. Only the urea counts toward profit.
        val order = order("A", start, "张三", urea(2.0), oil(1.0))
        // 2 × (100 − 70); the never-stocked oil adds nothing and is named in the hint.
        assertEquals(60.0, order.calculateProfit(), 1e-9)
        assertEquals("菜籽油未入库，入库后可计算利润", order.calculateProfitSummary().unavailableHint)
        // An imported order whose figures are not verified counts no profit.
        assertEquals(0.0, order.copy(sourceSystem = "HUITAIZHANG").calculateProfit(), 1e-9)

        // The breakdown is checked through its first item, the urea.
        val breakdown = orderProfitBreakdown(order)
        // The item's cost is the batch average, 70, not the cost of either single batch.
        assertEquals(70.0, breakdown.items.first().costUnitPrice, 1e-9)
        // Unit profit is the selling price 100 minus the cost 70.
        assertEquals(30.0, breakdown.items.first().unitProfit, 1e-9)
    }

    @Test
    fun periodStatisticsCountSalesOrdersInTheRangeAndCompareWithThePeriodBefore() {
        // Only A and B count. C is cancelled, D sits at end itself, and E falls in the week
        // before.
        val orders = listOf(
            order("A", start + day, "张三", urea(2.0)),
            order("B", start + 2 * day, "李四", urea(1.0, price = 90.0)),
            order("C", start + 3 * day, "张三", urea(5.0), status = OrderStatus.CANCELLED),
            order("D", end, "张三", urea(9.0)),
            order("E", start - day, "李四", urea(1.0))
        )
        val data = calculateProfitData(orders, start, end)

        // Two orders are counted: A and B.
        assertEquals(2, data.orderCount)
        // Revenue is A's 2 × 100 = 200 plus B's 1 × 90 = 90.
        assertEquals(290.0, data.totalRevenue, 1e-9)
        // Profit is A's 2 × 30 = 60 plus B's 1 × 20 = 20.
        assertEquals(80.0, data.totalProfit, 1e-9)
        // Cost is revenue minus profit, 290 − 80 = 210, or 3 bags × 70.
        assertEquals(210.0, data.totalCost, 1e-9)
        // The margin is a percentage, about 27.59.
        assertEquals(80.0 / 290.0 * 100, data.profitMargin, 1e-9)
        // 100 the week before, 290 this week.
        assertEquals(190.0, data.growthRate, 1e-9)
        // A's customer, with 200 of sales, is listed before B's, with 90.
        assertEquals(listOf("张三", "李四"), data.topCustomers.map { it.name })
        // Both orders roll into one product line: quantity 2 + 1 = 3, revenue 290, profit 80.
        assertEquals(listOf(ProductStat("尿素", 3, 290.0, 80.0)), data.topProducts)
        // A and B fall on two different days; two chart points are expected.
        assertEquals(2, data.chartData.size)
    }
}
