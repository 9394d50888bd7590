/*
 * Drives ApiSyncService against the stub server that the signed-in rule starts. It covers
 * single-entity pushes and deletes, the server refusing an atomic stock change, the timed
 * auto-sync pull, and a pulled product whose category this code lacks. TestApp.post calls the sync
 * endpoints directly, to read what the server holds or to push as another device would. Auto sync
 * is stopped after each test so that one test's timer does not keep running into the next.
 */
package com.caldaria.merchant.data.api

import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.repository.ProductRepository
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudSyncJobsTest {
    /**
     * The rule signs in with this phone number and provides the server and shop id for each test.
     */
    @get:Rule
    val signedIn = TestApp.SignedIn("13800000002")
    /**
     * Read through a getter, so each use sees the rule's value at the time the test runs, not at
     * construction.
     */
    private val shopId get() = signedIn.shopId

    @After
    fun stopAutoSync() = ApiSyncService.stopAutoSync()

    @Test
    fun deletingProductCustomerAndOrdersReachesTheServer() = runBlocking {
        // The product, customer and order are pushed first, so the deletes below have rows on the
        // server to mark.
        assertTrue(ApiSyncService.syncSingleProduct(product()).success)
        assertTrue(ApiSyncService.syncSingleCustomer(customer()).success)
        assertTrue(ApiSyncService.syncSingleOrder(order(), useOrderDataDirectly = true).success)

        assertTrue(ApiSyncService.syncDeleteProduct("p1").success)
        assertTrue(ApiSyncService.syncDeleteOrders(listOf("o1")).success)
        assertTrue(ApiSyncService.syncDeleteCustomer("c1").success)

        // The pull returns the deleted rows flagged isDeleted rather than dropping them. Index 0
        // works because each list holds only the one entity pushed here, and the key is the
        // failure message, so a failure names the list.
        val cloud = TestApp.post(signedIn.server, "/api/sync/pull")
        for (key in listOf("products", "customers", "orders")) {
            assertTrue(key, cloud.getJSONArray(key).getJSONObject(0).getBoolean("isDeleted"))
        }
    }

    @Test
    fun atomicStockAdjustAnswersTheServersConflict() = runBlocking {
        assertTrue(ApiSyncService.syncSingleProduct(product(stock = 10)).success)

        // The caller expects 7, but the server holds 10 from the push above, so the server must
        // refuse the change.
        val result = ApiSyncService.adjustStockAtomically(
            operationId = "op-1",
            productId = "p1",
            operationType = StockOperationType.DECREMENT,
            quantity = 2,
            expectedStock = 7,
            operatedBy = "店员",
            reason = "销售出库"
        )

        assertFalse(result.success)
        assertEquals("库存已被其他操作修改，请刷新后重试", result.message)
        // The refusal carries the server's current stock, 10, so the caller can refresh from it.
        assertEquals(10, result.currentStock)
    }

    @Test
    fun autoSyncPullsOnItsTimer() = runBlocking {
        // A product another device pushed reaches this one only through the timed pull.
        val otherDevice = JSONObject().put("products", org.json.JSONArray().put(product(id = "p2").toProductSyncJson()))
        // Pushed directly, so the local repository does not see the product until a pull runs.
        TestApp.post(signedIn.server, "/api/sync/push", otherDevice)

        ApiSyncService.startAutoSync()
        // Polls every 200 ms for up to 60 s, waiting for an auto-sync round.
        val deadline = System.currentTimeMillis() + 60_000
        while (ProductRepository.getProductById("p2") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(200)
        }

        // Checked after the loop, so a timeout fails here with a null name.
        assertEquals("玉米种子", ProductRepository.getProductById("p2")?.name)
    }

    @Test
    fun aProductInACategoryThisVersionDoesNotKnowComesWithThePull() = runBlocking {
        // Another device, on a newer version, files the product under a category this one lacks.
        val newer = product(id = "p3").toProductSyncJson().put("category", "BIOSTIMULANT")
        // The product JSON is built normally and then its category is overwritten with a name the
        // enum does not have.
        TestApp.post(signedIn.server, "/api/sync/push", JSONObject().put("products", org.json.JSONArray().put(newer)))

        assertTrue(ApiSyncService.pullAllData().success)
        // The pull succeeds and stores the product, even though its category is unknown.
        assertEquals("玉米种子", ProductRepository.getProductById("p3")?.name)
    }

    /**
     * Products are tagged with the signed-in shop; the stock defaults to 5 unless a test sets it.
     */
    private fun product(id: String = "p1", stock: Int = 5) = Product(
        id = id, name = "玉米种子", description = "", price = 25.0, unit = "袋",
        category = ProductCategory.SEED, stock = stock, shopId = shopId
    )

    private fun customer() = Customer(id = "c1", name = "王大田", phone = "13900000000", address = "前进村", shopId = shopId)

    private fun order() = Order(
        id = "o1", orderNumber = "DD001", customerId = "c1", customerName = "王大田", customerPhone = "13900000000",
        address = "前进村", items = emptyList(), totalAmount = 50.0, status = OrderStatus.PENDING,
        createdAt = System.currentTimeMillis(), updatedAt = System.currentTimeMillis(), shopId = shopId
    )
}
