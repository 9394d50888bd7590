/*
 * Runs five governance screens under Robolectric and Compose against a local StubServer. Before
 * each test, signIn starts the server and points ApiConfig at it. It then registers a user with
 * the verification code the server recorded, creates a shop and syncs product p1. Each test seeds
 * server state, shows one screen, and drives it by visible text through click and waitForText. It
 * then checks the outcome on screen or in the server's data, read back through cloudProduct or
 * plainPost. After each test, stopServer clears the app's tokens and stops the server.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.auth.data.model.RegisterRequest
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.repository.ShopRepository
import com.caldaria.merchant.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The governance screens against the stand-in server, each opened on its own as its route does. */
@RunWith(RobolectricTestRunner::class)
class GovernanceJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var server: StubServer
    private lateinit var shopId: String

    @Before
    fun signIn() = runBlocking {
        // Port 0 lets the server take a free port, and baseUrl reports it for every later call.
        server = StubServer().start(0)
        // Points ApiConfig at this server through the system property before any of the calls
        // below are made.
        System.setProperty(ApiConfig.BACKEND_URL_PROPERTY, server.baseUrl())
        val phone = "13800000003"
        val authService = ApiAuthService()
        // Registration needs a code sent first; lastCode then reads back what the server issued
        // for this phone.
        authService.sendRegisterCode(phone).getOrThrow()
        val user = authService.registerWithEmail(
            RegisterRequest(email = "gov@example.com", password = "secret123", phone = phone, verifyCode = server.lastCode(phone))
        ).getOrThrow()
        // The shop id links the product here and the customer in the audit test to this user's
        // shop.
        shopId = ShopRepository().createShop("青禾农资", user.user.id).getOrThrow().id
        // check throws if the sync fails, which stops the test in setup. p1 with stock 10 is the
        // product the recycle bin, audit and inventory tests rely on.
        check(ApiSyncService.syncSingleProduct(Product(
            id = "p1", name = "玉米种子", description = "", price = 25.0, unit = "袋",
            category = ProductCategory.SEED, stock = 10, shopId = shopId
        )).success)
    }

    @After
    fun stopServer() {
        // Clearing tokens keeps the next test's sign-in from inheriting this session.
        ApiConfig.clearTokens()
        server.stop()
    }

    @Test
    fun recycleBinRestoresADeletedProduct() {
        // Deleting p1 on the server is what puts it into the recycle bin.
        check(runBlocking { ApiSyncService.syncDeleteProduct("p1") }.success)
        compose.setContent { RecycleBinScreen(rememberNavController()) }

        waitForText("玉米种子")
        // The first click on this label opens the restore dialog, and the second, below, confirms
        // it.
        click("恢复")
        // Neither the row nor the restore dialog shows a missing warning as "null".
        assertTrue(compose.onAllNodesWithText("null", substring = true).fetchSemanticsNodes().isEmpty())
        click("恢复")

        // Passes once the pulled p1 is no longer flagged as deleted.
        compose.waitUntil(30_000) { !cloudProduct().getBoolean("isDeleted") }
    }

    @Test
    fun auditLogSearchKeepsTheMatchingRecords() {
        check(runBlocking {
            // Adds a customer so the log holds both a customer entry and a product entry to filter
            // between.
            ApiSyncService.syncSingleCustomer(Customer(id = "c1", name = "王大田", phone = "13900000000", address = "前进村", shopId = shopId))
        }.success)
        compose.setContent { AuditLogScreen(rememberNavController()) }

        waitForText("客户 · 王大田")
        // Types into the screen's only text field.
        compose.onNode(hasSetTextAction()).performTextInput("玉米")

        // The search must drop the customer entry while the product entry stays.
        compose.waitUntil(40_000) { compose.onAllNodesWithText("客户 · 王大田").fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText("商品 · 玉米种子")[0].assertExists()
    }

    @Test
    fun inventoryHealthFindsALedgerMismatchAndRepairsIt() {
        // A ledger record ending at 8 while the product's stock is 10 makes the two disagree.
        post("/api/stock-records", JSONObject().put("id", "r1").put("productId", "p1").put("afterQuantity", 8).put("timestamp", System.currentTimeMillis()))
        compose.setContent { InventoryHealthScreen(rememberNavController()) }

        waitForText("库存与流水结存不一致")
        // Opens the reported issue, applies the repair and confirms it.
        click("库存与流水结存不一致")
        click("اعتماد العلاج")
        click("确定")

        // After the repair, the product's stock matches the ledger's 8.
        compose.waitUntil(30_000) { cloudProduct().getInt("stock") == 8 }
        waitForText("库存数据正常")
    }

    @Test
    fun anotherDeviceIsListedAndSignedOutRemotely() {
        // Logs in with a separate client to get a second token, leaving the app's own tokens
        // untouched.
        val tablet = plainPost("/api/auth/login", JSONObject().put("email", "gov@example.com").put("password", "secret123"), null)
            .getString("accessToken")
        // A heartbeat under the second token registers tablet-2 as another session.
        plainPost("/api/governance/devices/heartbeat", JSONObject().put("deviceId", "tablet-2").put("deviceName", "备用平板"), tablet)
        compose.setContent { DeviceSessionsScreen(rememberNavController()) }

        waitForText("备用平板")
        // The tablet sent no app version; its row shows none, not "null".
        assertTrue(compose.onAllNodesWithText("null", substring = true).fetchSemanticsNodes().isEmpty())
        click("备用平板")
        click("退出此设备")
        click("远程退出")

        // The row vanishes once the remote sign-out takes effect.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("备用平板").fetchSemanticsNodes().isEmpty() }
        val answer = plainPost("/api/governance/devices/heartbeat", JSONObject().put("deviceId", "tablet-2"), tablet)
        // After revocation, the server may either report isRevoked or refuse with an error; both
        // count as signed out.
        assertTrue(answer.optBoolean("isRevoked") || answer.has("error"))
    }

    @Test
    fun syncDiagnosticsSyncsNowAndShowsTheResult() {
        compose.setContent { SyncDiagnosticsScreen(rememberNavController()) }
        waitForText("同步状态")

        click("立即同步")

        // Passes once the result line shows a count of 1.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("成功 1", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Clicks through the semantics action, the open dialog first: a touch could land off screen. */
    private fun click(text: String) {
        AppScreen.click(compose.activity, text)
        // Waiting for idle lets the screen settle after the click before the next lookup.
        compose.waitForIdle()
    }

    /**
     * Matches by substring and throws if the text has not appeared within 30 seconds.
     */
    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Pulls all synced data and picks p1; first throws if p1 is not among the products.
     */
    private fun cloudProduct(): JSONObject =
        post("/api/sync/pull", JSONObject()).getJSONArray("products").let { products ->
            (0 until products.length()).map { products.getJSONObject(it) }.first { it.getString("id") == "p1" }
        }

    private fun post(path: String, body: JSONObject): JSONObject {
        val request = Request.Builder()
            .url(server.baseUrl() + path)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // Goes through the app's shared httpClient; use closes the response once the body is read.
        return ApiConfig.httpClient.newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    /** A call as another device would make it, with its own token and not the app's. */
    private fun plainPost(path: String, body: JSONObject, token: String?): JSONObject {
        val request = Request.Builder()
            .url(server.baseUrl() + path)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        // A fresh OkHttpClient carries only the header set above.
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }
}
