package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.stubserver.StubServer
import com.caldaria.merchant.ui.screens.SignedInRoutes.open
import com.caldaria.merchant.ui.screens.SignedInRoutes.waitUntil
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Profile, profit and subscription pages, signed in against the stand-in server (its billing leaves every payment unpaid). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h1400dp-xhdpi")
class AccountJobsTest {
    private lateinit var server: StubServer

    @Before
    fun signIn() {
        TestApp.start()
        server = StubServer().start(0)
        runBlocking { TestApp.signIn(server, "13800000165") }
    }

    @After
    fun stop() {
        SignedInRoutes.close()
        TestApp.stop()
        server.stop()
    }

    @Test
    fun thePlansAreListedAndAnUnpaidPaymentLeavesTheShopOnTheFreeTier() {
        val activity = open("subscription")
        AppScreen.waitFor(activity, "查看套餐")
        AppScreen.click(activity, "查看套餐")
        AppScreen.click(activity, "微信支付")
        waitUntil(activity) { ShadowToast.getTextOfLatestToast() != null }

        val payments = JSONArray(get("/api/subscription/payments"))
        assertEquals(1 to "pending", payments.length() to payments.getJSONObject(0).getString("paymentStatus"))
        assertFalse(JSONObject(get("/api/subscription/status")).getBoolean("hasSubscription"))
    }

    @Test
    fun theTrialTheServerDoesNotGrantShowsItsReasonAndTheShopStaysFree() {
        val activity = open("subscription")
        AppScreen.waitFor(activity, "免费试用7天")
        AppScreen.click(activity, "免费试用7天")
        AppScreen.waitFor(activity, "暂不支持在线开通试用")
        assertFalse(JSONObject(get("/api/subscription/status")).getBoolean("hasSubscription"))
    }

    @Test
    fun theProfileNameIsChangedOnTheServer() {
        val activity = open("user_profile")
        AppScreen.click(activity, "编辑")
        AppScreen.type(activity, "昵称", "王老板")
        AppScreen.click(activity, "保存")
        waitUntil(activity) { get("/api/auth/me").contains("王老板") }
    }

    @Test
    fun theProfitPageSumsThisMonthsOrdersAndListsTheirProducts() {
        val activity = open("profit") {
            OrderRepository.addOrder(
                Order(
                    id = "o1", orderNumber = "DD001", customerName = "李小禾", customerPhone = "", address = "红星村",
                    items = listOf(OrderItem("o1-1", "p1", "复合肥", price = 150.0, quantity = 2.0, unit = "袋")),
                    totalAmount = 300.0, status = OrderStatus.COMPLETED, createdAt = System.currentTimeMillis()
                )
            )
        }
        AppScreen.waitFor(activity, "销售额")
        assertTrue("¥300.00" in AppScreen.texts(activity))
        AppScreen.click(activity, "商品")
        AppScreen.waitFor(activity, "复合肥")
    }

    private fun get(path: String): String = Request.Builder().url(server.baseUrl() + path)
        .header("Authorization", "Bearer ${ApiConfig.accessToken}").build()
        .let { ApiConfig.httpClient.newCall(it).execute().use { response -> response.body!!.string() } }
}
