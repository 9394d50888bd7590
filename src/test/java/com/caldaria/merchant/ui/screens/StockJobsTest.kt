/*
 * Tests stock-in and stock-out from the product page, using the plain Compose rule with no
 * activity from the app. Setup registers an owner against the stub server, creates a shop, and
 * adds product p1 with stock 10. p1 is added locally and pushed to the server, and one warehouse
 * is created. Each adjustment is made through the page's dialog. The test waits for the local
 * stock to change and then counts the records on the server.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import com.caldaria.merchant.FakeAndroidKeyStore
import com.caldaria.merchant.auth.data.model.RegisterRequest
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.ShopRepository
import com.caldaria.merchant.data.repository.WarehouseRepository
import com.caldaria.merchant.stubserver.StubServer
import com.caldaria.merchant.ui.theme.CaldaRiaTheme
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Stock jobs from the product page against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StockJobsTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * A new server is started for each test and stopped in stopServer.
     */
    private lateinit var server: StubServer

    /**
     * The order matters: the backend URL property is set before any service makes a call, and the
     * shop exists before the product that names it.
     */
    @Before
    fun signIn() = runBlocking {
        FakeAndroidKeyStore.install()
        server = StubServer().start(0)
        // Points ApiConfig at this test's server.
        System.setProperty(ApiConfig.BACKEND_URL_PROPERTY, server.baseUrl())
        val phone = "13800000015"
        val authService = ApiAuthService()
        // The server keeps the code it sent; lastCode hands it to the registration below.
        authService.sendRegisterCode(phone).getOrThrow()
        val user = authService.registerWithEmail(
            RegisterRequest(email = "stock@example.com", password = "secret123", phone = phone, verifyCode = server.lastCode(phone))
        ).getOrThrow()
        // The new user owns the shop, and the product's shopId ties the product to it.
        val shopId = ShopRepository().createShop("青禾农资", user.user.id).getOrThrow().id
        val product = Product(
            id = "p1", name = "玉米种子", description = "", price = 25.0, unit = "袋",
            category = ProductCategory.SEED, stock = 10, shopId = shopId
        )
        // Added without queueing a sync; the next line pushes it explicitly.
        ProductRepository.addProduct(product, queueForSync = false)
        // Fails setup unless the server accepted the product.
        check(ApiSyncService.syncSingleProduct(product).success)
        // One warehouse is created; it is the only one the adjustments below can use.
        WarehouseRepository.create("主仓库", "前进村", "").getOrThrow()
    }

    @After
    fun stopServer() {
        ApiSyncService.stopAutoSync()
        ApiConfig.clearTokens()
        server.stop()
    }

    @Test
    fun stockInAndOutFromTheProductPageMoveStockAndLeaveRecords() {
        // The screen gets a fresh nav controller and shows p1 directly.
        compose.setContent { CaldaRiaTheme { ProductDetailScreen(rememberNavController(), "p1") } }

        // A stock-in of 5 at unit price 12, marked as a purchase, with a supplier name.
        compose.onNodeWithText("入库").performClick()
        compose.onNodeWithText("入库数量").performTextInput("5")
        compose.onNodeWithText("采购入库").performScrollTo().performClick()
        compose.onNodeWithText("单价(元)").performTextInput("12")
        compose.onNodeWithText("供应商").performTextInput("丰收农资")
        compose.onNodeWithText("auto_l10n_1f111c10a96a").performTextInput("12")
        // The dialog title and its submit button carry the same text; only the clickable one is
        // pressed.
        compose.onAllNodesWithText("商品入库").filter(hasClickAction()).onFirst().performScrollTo().performClick()
        // Stock goes from 10 to 15.
        waitForStock(15)
        // The dialog closes once the pull that follows the adjustment is done.
        compose.waitUntil(40_000) { compose.onAllNodesWithText("商品入库").fetchSemanticsNodes().isEmpty() }

        // The server keeps the record, with the supplier typed in the dialog.
        val afterInbound = serverRecords()
        // The stock-in left exactly one record on the server.
        assertEquals(1, afterInbound.length())
        assertEquals(true, afterInbound.toString().contains("丰收农资"))

        // A sales stock-out of 3.
        compose.onNodeWithText("出库").performClick()
        compose.onNodeWithText("出库数量").performTextInput("3")
        compose.onNodeWithText("销售出库").performScrollTo().performClick()
        compose.onAllNodesWithText("商品出库").filter(hasClickAction()).onFirst().performScrollTo().performClick()
        // Stock goes from 15 to 12.
        waitForStock(12)

        // The stock-out adds a second record.
        assertEquals(2, serverRecords().length())
    }

    @Test
    fun aFertilizerIsTakenOutThroughAQuantityField() {
        // p2 is a copy of p1 with a different category; its stock starts at whatever p1 holds.
        val fertilizer = ProductRepository.getProductById("p1")!!.copy(id = "p2", name = "复合肥", category = ProductCategory.FERTILIZER)
        ProductRepository.addProduct(fertilizer, queueForSync = false)
        compose.setContent { CaldaRiaTheme { ProductDetailScreen(rememberNavController(), "p2") } }

        // A fertilizer comes in by the ton or the bag; it goes out by its quantity.
        compose.onNodeWithText("出库").performClick()
        compose.onNodeWithText("出库数量").performTextInput("3")
        // The weight field never appears in the stock-out dialog, so no node carries its label.
        assertEquals(0, compose.onAllNodesWithText("入库重量(吨)").fetchSemanticsNodes().size)
    }

    /**
     * Always watches p1, waiting up to 40 seconds.
     */
    private fun waitForStock(stock: Int) {
        // On timeout the failure reports the current stock, the latest toast and the warehouse
        // list, with the wait's own error as its cause.
        runCatching { compose.waitUntil(40_000) { ProductRepository.getProductById("p1")?.stock == stock } }.onFailure {
            throw AssertionError(
                "stock ${ProductRepository.getProductById("p1")?.stock}, toast ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}, " +
                    "warehouses ${WarehouseRepository.warehouses.value}", it
            )
        }
    }

    private fun serverRecords(): JSONArray {
        // Reads through ApiConfig.httpClient, like the app's own calls.
        val request = Request.Builder().url(server.baseUrl() + "/api/stock-records").get().build()
        // The response is parsed as an object, and its "records" array is returned.
        return ApiConfig.httpClient.newCall(request).execute().use { JSONObject(it.body!!.string()).getJSONArray("records") }
    }
}
