package com.caldaria.merchant.data.api

import com.caldaria.merchant.auth.data.model.RegisterRequest
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.ShopRepository
import com.caldaria.merchant.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudSyncJobsTest {
    private lateinit var server: StubServer
    private lateinit var shopId: String

    @Before
    fun signIn() = runBlocking {
        server = StubServer().start(0)
        System.setProperty(ApiConfig.BACKEND_URL_PROPERTY, server.baseUrl())
        val phone = "13800000002"
        val authService = ApiAuthService()
        authService.sendRegisterCode(phone).getOrThrow()
        val user = authService.registerWithEmail(
            RegisterRequest(email = "sync@example.com", password = "secret123", phone = phone, verifyCode = server.lastCode(phone))
        ).getOrThrow()
        shopId = ShopRepository().createShop("青禾农资", user.user.id).getOrThrow().id
    }

    @After
    fun stopServer() {
        ApiSyncService.stopAutoSync()
        ApiConfig.clearTokens()
        server.stop()
    }

    @Test
    fun deletingProductCustomerAndOrdersReachesTheServer() = runBlocking {
        assertTrue(ApiSyncService.syncSingleProduct(product()).success)
        assertTrue(ApiSyncService.syncSingleCustomer(customer()).success)
        assertTrue(ApiSyncService.syncSingleOrder(order(), useOrderDataDirectly = true).success)

        assertTrue(ApiSyncService.syncDeleteProduct("p1").success)
        assertTrue(ApiSyncService.syncDeleteOrders(listOf("o1")).success)
        assertTrue(ApiSyncService.syncDeleteCustomer("c1").success)

        val cloud = serverPull()
        for (key in listOf("products", "customers", "orders")) {
            assertTrue(key, cloud.getJSONArray(key).getJSONObject(0).getBoolean("isDeleted"))
        }
    }

    @Test
    fun atomicStockAdjustAnswersTheServersConflict() = runBlocking {
        assertTrue(ApiSyncService.syncSingleProduct(product(stock = 10)).success)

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
        assertEquals(10, result.currentStock)
    }

    @Test
    fun autoSyncPullsOnItsTimer() = runBlocking {
        // A product another device pushed reaches this one only through the timed pull.
        val otherDevice = JSONObject().put("products", org.json.JSONArray().put(product(id = "p2").toProductSyncJson()))
        post("/api/sync/push", otherDevice)

        ApiSyncService.startAutoSync()
        val deadline = System.currentTimeMillis() + 25_000
        while (ProductRepository.getProductById("p2") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(200)
        }

        assertEquals("玉米种子", ProductRepository.getProductById("p2")?.name)
    }

    private fun serverPull(): JSONObject = post("/api/sync/pull", JSONObject())

    private fun post(path: String, body: JSONObject): JSONObject {
        val request = Request.Builder()
            .url(server.baseUrl() + path)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return ApiConfig.httpClient.newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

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
