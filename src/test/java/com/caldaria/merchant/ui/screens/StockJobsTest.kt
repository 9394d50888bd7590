package com.caldaria.merchant.ui.screens

import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import com.caldaria.merchant.FakeAndroidKeyStore
import com.caldaria.merchant.auth.data.model.RegisterRequest
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.ShopRepository
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.data.repository.WarehouseRepository
import com.caldaria.merchant.stubserver.StubServer
import com.caldaria.merchant.ui.theme.CaldaRiaTheme
import kotlinx.coroutines.runBlocking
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
    private lateinit var server: StubServer

    @Before
    fun signIn() = runBlocking {
        FakeAndroidKeyStore.install()
        server = StubServer().start(0)
        System.setProperty(ApiConfig.BACKEND_URL_PROPERTY, server.baseUrl())
        val phone = "13800000015"
        val authService = ApiAuthService()
        authService.sendRegisterCode(phone).getOrThrow()
        val user = authService.registerWithEmail(
            RegisterRequest(email = "stock@example.com", password = "secret123", phone = phone, verifyCode = server.lastCode(phone))
        ).getOrThrow()
        val shopId = ShopRepository().createShop("青禾农资", user.user.id).getOrThrow().id
        val product = Product(
            id = "p1", name = "玉米种子", description = "", price = 25.0, unit = "袋",
            category = ProductCategory.SEED, stock = 10, shopId = shopId
        )
        ProductRepository.addProduct(product, queueForSync = false)
        check(ApiSyncService.syncSingleProduct(product).success)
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
        compose.setContent { CaldaRiaTheme { ProductDetailScreen(rememberNavController(), "p1") } }

        compose.onNodeWithText("入库").performClick()
        compose.onNodeWithText("入库数量").performTextInput("5")
        compose.onNodeWithText("采购入库").performClick()
        compose.onNodeWithText("单价(元)").performTextInput("12")
        compose.onNodeWithText("供应商").performTextInput("丰收农资")
        compose.onNodeWithText("auto_l10n_1f111c10a96a").performTextInput("12")
        compose.onAllNodesWithText("商品入库").filter(hasClickAction()).onFirst().performClick()
        compose.waitUntil(15_000) { ProductRepository.getProductById("p1")?.stock == 15 }

        val inbound = StockRepository.getRecordsByProductId("p1").single { it.operationType == StockOperationType.INCREMENT }
        assertEquals("丰收农资", inbound.supplierName)
        assertEquals(12.0, inbound.unitPrice!!, 0.001)
        assertEquals(true, inbound.batchNumber?.isNotBlank())

        compose.onNodeWithText("出库").performClick()
        compose.onNodeWithText("出库数量").performTextInput("3")
        compose.onNodeWithText("销售出库").performClick()
        compose.onAllNodesWithText("商品出库").filter(hasClickAction()).onFirst().performClick()
        compose.waitUntil(15_000) { ProductRepository.getProductById("p1")?.stock == 12 }

        assertEquals(1, StockRepository.getRecordsByProductId("p1").count { it.operationType == StockOperationType.DECREMENT })
    }
}
