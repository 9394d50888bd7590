/*
 * Runs the repository singletons end to end under a signed-in stub server. The tests cover product
 * edits and deletes mirrored to the server, purchase batches and first-in-first-out stock-out,
 * fresh numbers after deletes and rollbacks, the reversal of a manual stock record, an order's
 * stock reservation and payments, partial delivery, warehouse transfers, an ERP outbound bill, VIP
 * rates and pinned notes. Server state is read back through the pull endpoint by cloudProduct.
 * waitUntil polls because repository changes reach the server in the background.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.CustomerVipLevel
import com.caldaria.merchant.data.model.CustomerVipSettings
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderDeliveryProgress
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderPaymentRecord
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OutboundType
import com.caldaria.merchant.data.model.PaymentMethod
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.data.model.RestockItem
import com.caldaria.merchant.data.model.RestockRecord
import com.caldaria.merchant.data.model.ReturnItem
import com.caldaria.merchant.data.model.ReturnRecord
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.getEffectiveOrderStock
import com.caldaria.merchant.data.model.outstandingAmount
import com.caldaria.merchant.data.model.vipLevel
import com.caldaria.merchant.data.model.withVipLevel
import com.caldaria.merchant.data.repository.erp.DepotRepository
import com.caldaria.merchant.data.repository.erp.ErpIntegration
import com.caldaria.merchant.data.repository.erp.MaterialCurrentStockRepository
import com.caldaria.merchant.data.repository.migration.StockDataMigration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryJobsTest {
    @get:Rule
    val signedIn = TestApp.SignedIn("13800000061")

    @Test
    fun aProductIsCreatedEditedAndDeletedHereAndOnTheServer() = runBlocking {
        val product = ProductRepository.createProduct("复合肥", 120.0, "袋", ProductCategory.FERTILIZER, 10.0)
        // The edit screen stamps the edit, so the create's sync answer does not overwrite it.
        ProductRepository.updateProduct(product.copy(price = 130.0, updatedAt = edited(product)))
        // The local copy shows the edit at once; the server copy is checked by polling.
        assertEquals(130.0, ProductRepository.getProductById(product.id)!!.price, 0.0)
        TestApp.waitUntil { cloudProduct(product.id)?.optDouble("price") == 130.0 }

        // The delete removes the product from the local list, while the server keeps the row
        // flagged isDeleted.
        assertTrue(ProductRepository.deleteProduct(product.id))
        assertTrue(ProductRepository.getAllProducts().none { it.id == product.id })
        TestApp.waitUntil { cloudProduct(product.id)?.optBoolean("isDeleted") == true }
    }

    @Test
    fun stockInCostsTheBatchAverageAndStockOutTakesTheOldestBatchFirst() {
        // The product starts at 0, so its stock comes only from the two batches.
        val product = ProductRepository.createProduct("尿素", 95.0, "袋", ProductCategory.FERTILIZER, 0.0)
        val first = PurchaseBatchRepository.addBatch(batch(product, 10, 80.0, "丰收农资公司"))
        val second = PurchaseBatchRepository.addBatch(batch(product, 10, 90.0, "金穗供销社"))
        // Batch numbers are "RK", then 8 digits, then a 4-digit sequence; the second batch's
        // sequence is one higher than the first.
        assertTrue(first.batchNumber.matches(Regex("RK\\d{8}\\d{4}")))
        assertEquals(first.batchNumber.takeLast(4).toInt() + 1, second.batchNumber.takeLast(4).toInt())
        assertEquals(20, ProductRepository.getProductById(product.id)!!.stock)
        // (10 × 80 + 10 × 90) / 20 = 85 average cost.
        assertEquals(85.0, PurchaseBatchRepository.getAverageCostByProductId(product.id), 0.001)

        val out = StockOutRepository.fifoOutbound(product.id, "尿素", 12, "袋", OutboundType.SALE, "店主")
        assertTrue(out.success)
        // The 12 units take all 10 from the first batch at 80 and 2 from the second at 90: 800 +
        // 180 = 980.
        assertEquals(10 * 80.0 + 2 * 90.0, out.totalCost, 0.001)
        assertEquals(listOf(0, 8), listOf(first, second).map { PurchaseBatchRepository.getBatchById(it.id)!!.remainingQuantity })
        // 20 − 12 = 8 left in stock.
        assertEquals(8, ProductRepository.getProductById(product.id)!!.stock)
        assertEquals(listOf(first.batchNumber, second.batchNumber), out.allocations.map { it.batchNumber })
        // 9 are requested, but only 8 remain, so the whole outbound is refused.
        assertFalse(StockOutRepository.fifoOutbound(product.id, "尿素", 9, "袋", OutboundType.SALE, "店主").success)
    }

    @Test
    fun aBatchAfterADeletedOneGetsANumberNotYetIssuedToday() {
        val product = ProductRepository.createProduct("二铵", 160.0, "袋", ProductCategory.FERTILIZER, 0.0)
        val first = PurchaseBatchRepository.addBatch(batch(product, 10, 140.0, "丰收农资公司"))
        val second = PurchaseBatchRepository.addBatch(batch(product, 10, 150.0, "金穗供销社"))
        // Deleting the first batch leaves one stored batch, but the next number must still differ
        // from both numbers issued today.
        assertTrue(PurchaseBatchRepository.deleteBatch(first.id))
        val third = PurchaseBatchRepository.addBatch(batch(product, 5, 150.0, "金穗供销社"))
        assertTrue(third.batchNumber !in listOf(first.batchNumber, second.batchNumber))
    }

    @Test
    fun anOutboundAfterARolledBackOneGetsANumberNotYetIssuedToday() {
        val product = ProductRepository.createProduct("硫酸钾", 150.0, "袋", ProductCategory.FERTILIZER, 0.0)
        PurchaseBatchRepository.addBatch(batch(product, 10, 120.0, "丰收农资公司"))
        // Each outbound takes 2 units from the batch of 10 and must succeed, so its number is
        // never null.
        fun outbound() = StockOutRepository.fifoOutbound(product.id, "硫酸钾", 2, "袋", OutboundType.SALE, "店主").outboundNumber!!
        val first = outbound()
        val second = outbound()
        // The first outbound is rolled back; the third must not repeat the second's number.
        assertTrue(StockOutRepository.rollbackOutbound(StockOutRepository.getRecordsByProductId(product.id).single { it.outboundNumber == first }.id))
        val third = outbound()
        assertTrue(third != second)
    }

    @Test
    fun aManualStockRecordIsReversedOnceThroughTheServer() = runBlocking {
        val product = ProductRepository.createProduct("钾肥", 110.0, "袋", ProductCategory.FERTILIZER, 0.0)
        // The product is pushed first, so the server holds it for the atomic change.
        assertTrue(ApiSyncService.syncSingleProduct(ProductRepository.getProductById(product.id)!!).success)
        // expectedStock 0 matches the new product, so the server accepts the increment of 5.
        val adjusted = SimpleStockManager.adjustManualStockAtomically(
            productId = product.id, operationType = StockOperationType.INCREMENT, quantity = 5, expectedStock = 0, reason = "盘盈"
        )
        assertTrue(adjusted.message, adjusted.success)
        // The adjustment wrote exactly one stock record.
        val record = StockRepository.getRecordsByProductId(product.id).single()
        assertTrue(StockRepository.canEditManualRecord(record))

        // Reversing the increment of 5 brings the stock back to 0 and makes the record no longer
        // editable.
        assertTrue(StockRepository.reverseManualRecordAtomically(record).success)
        assertEquals(0, ProductRepository.getProductById(product.id)!!.stock)
        assertFalse(StockRepository.canEditManualRecord(record))
        // A second reversal of the same record is refused with this message.
        assertEquals("该流水已撤销", StockRepository.reverseManualRecordAtomically(record).message)
    }

    @Test
    fun anOrderReservesStockTakesPaymentsAndMovesWithReturnsRestocksAndDeletion() {
        val product = ProductRepository.createProduct("玉米种子", 120.0, "袋", ProductCategory.SEED, 20.0)
        fun orderStock() = ProductRepository.getProductById(product.id)!!.getEffectiveOrderStock()
        val order = OrderRepository.createOrder(
            "j-o1", OrderRepository.generateOrderNumber(), "张三", "13800138000", "东村",
            listOf(OrderItem("j-i1", product.id, "玉米种子", 120.0, 5.0, "袋")), 100.0, PaymentMethod.CASH
        )
        // Ordering 5 of 20 leaves 15 available to order.
        assertEquals(15, orderStock())
        // 5 × 120 = 600, less the 100 already paid at creation, leaves 500.
        assertEquals(500.0, order.outstandingAmount(), 0.001)

        // The order screen saves each change as a whole order.
        fun save(change: (Order) -> Order) =
            OrderRepository.updateOrder(change(OrderRepository.getOrderById("j-o1")!!), syncToCloud = false)
        // Adding a 500 payment to the 100 paid earlier covers the 600 total, so nothing is owed.
        save { it.copy(paymentRecords = it.paymentRecords + OrderPaymentRecord(orderId = it.id, amount = 500.0, paymentMethod = PaymentMethod.WECHAT)) }
        assertEquals(0.0, OrderRepository.getOrderById("j-o1")!!.outstandingAmount(), 0.001)
        save { it.copy(returnRecords = listOf(ReturnRecord(orderId = it.id, items = listOf(ReturnItem("j-i1", "玉米种子", 2.0, "袋"))))) }
        // Returning 2 gives them back to orderable stock: 15 + 2 = 17.
        assertEquals(17, orderStock())
        save { it.copy(restockRecords = listOf(RestockRecord(orderId = it.id, items = listOf(RestockItem("j-i1", "玉米种子", 3.0, "袋", 120.0))))) }
        // A restock of 3 on the order takes 3 more: 17 − 3 = 14.
        assertEquals(14, orderStock())

        // Cancelling an order deletes it, which gives its reservation back.
        assertTrue(OrderRepository.deleteOrder("j-o1"))
        // The whole reservation is returned: 20 again.
        assertEquals(20, orderStock())
    }

    @Test
    fun aDeliveryBatchForPartOfAnOrderLeavesTheRestToDeliver() {
        val product = ProductRepository.createProduct("磷肥", 80.0, "袋", ProductCategory.FERTILIZER, 30.0)
        val item = OrderItem("d-i1", product.id, "磷肥", 80.0, 10.0, "袋")
        OrderRepository.createOrder("d-o1", OrderRepository.generateOrderNumber(), "李四", "13800138001", "西村", listOf(item), 0.0, PaymentMethod.CASH)
        // The batch carries 4 of the 10 ordered; OrderDeliveryProgress then reports 10 − 4 = 6
        // left for the next batch.
        DeliveryRepository.addDeliveryBatch(
            DeliveryBatch("d-b1", 1, "d-o1", listOf(item.copy(quantity = 4.0)), DeliveryStatus.PENDING, "王师傅", null, null)
        )

        // What the next batch can still carry, as the new-batch dialog reads it.
        assertEquals(6.0, OrderDeliveryProgress.lines(OrderRepository.getOrderById("d-o1")!!).single().remainingQuantity.toDouble(), 0.0)
    }

    @Test
    fun stockIsTransferredBetweenTwoWarehousesAndAShortTransferIsRefused() = runBlocking {
        val product = ProductRepository.createProduct("复合肥", 120.0, "袋", ProductCategory.FERTILIZER, 0.0)
        // The product is pushed first, so the server holds it before stock is moved between
        // warehouses.
        assertTrue(ApiSyncService.syncSingleProduct(ProductRepository.getProductById(product.id)!!).success)
        WarehouseRepository.create("东库", "东村", "").getOrThrow()
        WarehouseRepository.create("西库", "西村", "").getOrThrow()
        // Warehouse ids are looked up by name from the repository's warehouse list.
        val (east, west) = listOf("东库", "西库").map { name -> WarehouseRepository.warehouses.value.single { it.name == name }.id }
        // 10 units go into the east warehouse under operation id w-op1.
        WarehouseRepository.adjustStockBlocking(east, product.id, 10, "采购入库", "", "店主", "w-op1", supplierName = "丰收农资公司", unitCost = 100.0)

        assertTrue(WarehouseRepository.transferStock(product.id, east, west, 4, "调拨", ""))
        fun stock(warehouseId: String) = WarehouseRepository.stocks.value.single { it.warehouseId == warehouseId && it.productId == product.id }.stock
        // Moving 4 leaves 10 − 4 = 6 in the east warehouse and 4 in the west.
        assertEquals(listOf(6, 4), listOf(stock(east), stock(west)))
        // 7 is more than the 6 held in the east warehouse, so the transfer is refused and nothing
        // moves.
        assertFalse(WarehouseRepository.transferStock(product.id, east, west, 7, "调拨", ""))
        assertEquals(6, stock(east))
    }

    @Test
    fun anErpOutboundBillForADeliveryIsCancelledWhenTheOrderIsDeleted() {
        val product = ProductRepository.createProduct("除草剂", 45.0, "瓶", ProductCategory.PESTICIDE, 0.0)
        // A single batch of 10 at 30 is the only stock the migration will find.
        PurchaseBatchRepository.addBatch(batch(product, 10, 30.0, "丰收农资公司"))
        // The shop's purchase batches are brought into the ERP's own stock.
        assertEquals(1, StockDataMigration.migrate().inboundCount)
        val order = OrderRepository.createOrder(
            "e-o1", OrderRepository.generateOrderNumber(), "赵六", "13800138002", "南村",
            listOf(OrderItem("e-i1", product.id, "除草剂", 45.0, 3.0, "瓶")), 0.0, PaymentMethod.CASH
        )
        val depot = DepotRepository.getDefaultDepot()!!.id

        // The bill for delivery e-b1 takes the order's 3 bottles from the default depot: 10 − 3 =
        // 7.
        assertTrue(ErpIntegration.createOutboundBillForDelivery(order, "e-b1"))
        assertEquals(7, MaterialCurrentStockRepository.getCurrentStock(product.id, depot))
        assertEquals(1, ErpIntegration.getOutboundBillsForOrder(order.id).size)

        assertTrue(OrderRepository.deleteOrder(order.id))
        // Deleting the order cancels its bill and puts the 3 back: 10 again.
        assertEquals(10, MaterialCurrentStockRepository.getCurrentStock(product.id, depot))
    }

    @Test
    fun aVipCustomerGetsTheShopsRateAndTheRatesComeBackFromTheServer() = runBlocking {
        CustomerVipSettingsRepository.save(CustomerVipSettings(enabled = true, vip1Rate = 0.97, vip2Rate = 0.93, vip3Rate = 0.88)).getOrThrow()
        // The customer's tags carry the VIP2 level alongside an ordinary tag.
        CustomerRepository.addCustomer(Customer(id = "v-c1", name = "钱七", phone = "13800138003", address = "北村", tags = listOf("老客户").withVipLevel(CustomerVipLevel.VIP2)))
        val customer = CustomerRepository.getAllCustomers().single { it.id == "v-c1" }
        // The locally stored settings give VIP2 the saved rate of 0.93.
        assertEquals(0.93, CustomerVipSettingsRepository.settings.value.rateFor(customer.vipLevel()), 0.0)
        // Refreshing from the server returns the same VIP2 rate, so the save reached the server.
        assertEquals(0.93, CustomerVipSettingsRepository.refresh().getOrThrow().rateFor(CustomerVipLevel.VIP2), 0.0)
    }

    @Test
    fun aPinnedNoteComesBeforeNewerNotes() {
        val older = NoteRepository.createNote("进货", "下周进尿素")
        val newer = NoteRepository.createNote("回访", "王大田的玉米")
        // Without pinning, the newest note comes first.
        assertEquals(newer.id, NoteRepository.getAllNotes().first().id)
        NoteRepository.setPinned(older.id, true)
        // Once pinned, the older note comes ahead of the newer one.
        assertEquals(listOf(older.id, newer.id), NoteRepository.getAllNotes().map { it.id }.take(2))
        assertTrue(NoteRepository.getNote(older.id)!!.isPinned)
    }

    /**
     * Uses the current time but at least one more than the stored stamp, so the edit is strictly
     * newer even within the same millisecond.
     */
    private fun edited(product: Product) = System.currentTimeMillis().coerceAtLeast(product.updatedAt + 1)

    /**
     * Each batch starts fully available: remaining equals quantity, and the total cost is quantity
     * × unit cost, for example 10 × 80 = 800.
     */
    private fun batch(product: Product, quantity: Int, unitCost: Double, supplier: String) = PurchaseBatch(
        id = "", batchNumber = PurchaseBatchRepository.generateBatchNumber(), productId = product.id, productName = product.name,
        quantity = quantity, unitCost = unitCost, totalCost = quantity * unitCost, remainingQuantity = quantity, unit = product.unit,
        supplierName = supplier, purchaseDate = System.currentTimeMillis(), operatedBy = "店主"
    )

    private fun cloudProduct(id: String): JSONObject? {
        val products = TestApp.post(signedIn.server, "/api/sync/pull").getJSONArray("products")
        // Returns null while the server has no product with this id, so the waitUntil checks keep
        // polling until it appears.
        return (0 until products.length()).map(products::getJSONObject).firstOrNull { it.optString("id") == id }
    }
}
