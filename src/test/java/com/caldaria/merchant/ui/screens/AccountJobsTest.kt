/*
 * Opens account pages of the signed-in app one route at a time through SignedInRoutes and checks
 * each against the server's records, read back with get. The subscription tests start WeChat Pay,
 * Alipay and the free trial, and each must leave any payment pending and the shop without a
 * subscription. The profile test edits the nickname and uploads an avatar, and the profit test
 * seeds two orders and checks totals, rankings and the Excel export. get sends ApiConfig's current
 * access token, so it reads the server as the signed-in shop.
 */
package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.R
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.ui.screens.SignedInRoutes.open
import com.caldaria.merchant.ui.screens.SignedInRoutes.waitUntil
import com.tencent.mm.opensdk.modelpay.PayResp
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.net.URLDecoder
import okhttp3.Request
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Profile, profit and subscription pages, signed in against the stand-in server (its billing leaves every payment unpaid). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h1400dp-xhdpi")
class AccountJobsTest {
    @get:Rule
    val signedIn = TestApp.SignedIn("13800000165")
    /**
     * A getter, so every use reads the rule's current server rather than one captured when the
     * class was built.
     */
    private val server get() = signedIn.server

    @After
    fun stop() {
        // Runs after each test, whether it passed or failed.
        SignedInRoutes.close()
    }

    @Test
    fun thePlansAreListedAndAnUnpaidPaymentLeavesTheShopOnTheFreeTier() {
        val activity = open("subscription")
        AppScreen.waitFor(activity, "查看套餐")
        AppScreen.click(activity, "查看套餐")
        AppScreen.click(activity, "微信支付")
        // Any toast marks the end of the app's payment attempt, whatever it says.
        waitUntil(activity) { ShadowToast.getTextOfLatestToast() != null }

        val payments = JSONArray(get("/api/subscription/payments"))
        // Exactly one payment exists and it is still pending; comparing a pair lets one assert
        // report both values.
        assertEquals(1 to "pending", payments.length() to payments.getJSONObject(0).getString("paymentStatus"))
        assertFalse(JSONObject(get("/api/subscription/status")).getBoolean("hasSubscription"))
    }

    @Test
    fun aWechatPaymentReachesWechatAndItsAnswerLeavesThePaymentPendingOnTheServer() {
        // The test plays WeChat: installed, signed as the SDK expects, with its pay entry named in its meta-data.
        TestApp.installWeChat(Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.pay.PayEntry") })
        val activity = open("subscription")
        AppScreen.waitFor(activity, "查看套餐")
        AppScreen.click(activity, "查看套餐")
        AppScreen.click(activity, "微信支付")
        var sent: Intent? = null
        // Polls the started-activity queue, keeping only an intent aimed at the WeChat package;
        // nextStartedActivity removes each intent it returns.
        waitUntil(activity) { sent = shadowOf(TestApp.app).nextStartedActivity?.takeIf { it.component?.packageName == "com.tencent.mm" }; sent != null }
        val payment = JSONArray(get("/api/subscription/payments")).getJSONObject(0)
        // The prepay id the server issued for this payment must be the one the app hands to
        // WeChat.
        assertEquals(payment.getString("prepayId"), sent!!.getStringExtra("_wxapi_payreq_prepayid"))

        // WeChat answers a successful payment to the app's pay entry, as it delivers its messages.
        val answer = Intent().setClassName(TestApp.app, "${TestApp.app.packageName}.wxapi.WXPayEntryActivity")
        // The pay entry is declared as an alias, and targetActivity names the class behind it,
        // which is the one built below.
        val target = TestApp.app.packageManager.resolveActivity(answer, 0)!!.activityInfo.targetActivity
        val content = "weixin://pay"
        // errCode 0 is the SDK's success code, and the same prepay id ties the response to this
        // payment.
        answer.putExtras(Bundle().also { PayResp().apply { errCode = 0; prepayId = payment.getString("prepayId") }.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", 638067200)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 638067200, "com.tencent.mm"))
            .putExtra("_wxapi_command_type", 5)
        // setup() takes the entry activity through create, start and resume with this intent.
        Robolectric.buildActivity(Class.forName(target).asSubclass(Activity::class.java), answer).setup()

        // The app asks the server, which leaves the payment pending, until it gives up and says so.
        waitUntil(activity, rounds = 600) { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.sub_wechat_result_pending) }
        assertEquals("pending", JSONArray(get("/api/subscription/payments")).getJSONObject(0).getString("paymentStatus"))
        assertFalse(JSONObject(get("/api/subscription/status")).getBoolean("hasSubscription"))
    }

    @Test
    fun theTrialTheServerDoesNotGrantShowsItsReasonAndTheShopStaysFree() {
        val activity = open("subscription")
        AppScreen.waitFor(activity, "免费试用7天")
        AppScreen.click(activity, "免费试用7天")
        // The server's refusal text must reach the screen.
        AppScreen.waitFor(activity, "暂不支持在线开通试用")
        assertFalse(JSONObject(get("/api/subscription/status")).getBoolean("hasSubscription"))
    }

    @Test
    fun theProfileNameAndAvatarAreChangedOnTheServer() {
        AppScreen.pauseFrames()
        val activity = open("user_profile")
        AppScreen.click(activity, "编辑")
        // The owner gave no shop name: its field is empty, not "null".
        assertTrue(AppScreen.texts(activity).none { "null" in it })
        AppScreen.type(activity, "昵称", "王老板")
        AppScreen.click(activity, "保存")
        // The new nickname is confirmed on the server, not only on screen.
        waitUntil(activity) { get("/api/auth/me").contains("王老板") }

        val photo = File(TestApp.app.cacheDir, "me.png")
        // A 40×40 blank PNG in the cache serves as the chosen image.
        photo.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The avatar carries no text, so it is found by its content description.
        SignedInRoutes.clickDescribed(activity, "头像")
        AppScreen.click(activity, "选择图片")
        // The picker intent is taken from the activity's queue and answered with RESULT_OK and the
        // file's URI.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // /api/auth/me may wrap the user in a user object or return it bare. Either way, avatarUrl
        // must become an http address once the upload is done.
        waitUntil(activity) { JSONObject(get("/api/auth/me")).let { it.optJSONObject("user") ?: it }.optString("avatarUrl").startsWith("http") }
    }

    @Test
    fun theProfitPageSumsTheRangesOrdersRanksProductsAndCustomersAndExportsToExcel() {
        val activity = open("profit") {
            // Order 0 is today at 150 × 2 = 300. Order 1 is 40 days back at 100 × 2 = 200. A range
            // shorter than 40 days therefore shows 300, and 近90天 shows 300 + 200 = 500.
            listOf(Triple("DD001", "李小禾", 0L), Triple("DD002", "王大田", 40L)).forEachIndexed { i, (number, customer, daysAgo) ->
                OrderRepository.addOrder(
                    Order(
                        id = "o$i", orderNumber = number, customerName = customer, customerPhone = "", address = "红星村",
                        items = listOf(OrderItem("o$i-1", "p1", "复合肥", price = 150.0 - 50 * i, quantity = 2.0, unit = "袋")),
                        totalAmount = 300.0 - 100 * i, status = OrderStatus.COMPLETED,
                        createdAt = System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000
                    )
                )
            }
        }
        AppScreen.waitFor(activity, "销售额")
        // Only today's order falls in the page's starting range.
        assertTrue("¥300.00" in AppScreen.texts(activity))
        AppScreen.click(activity, "近90天")
        AppScreen.waitFor(activity, "¥500.00")
        AppScreen.click(activity, "商品")
        AppScreen.waitFor(activity, "复合肥")
        AppScreen.click(activity, "客户")
        // Each customer has one order, and the list must show both in this order.
        waitUntil(activity) { AppScreen.texts(activity).containsAll(listOf("1. 李小禾（1单）", "2. 王大田（1单）")) }

        val file = File(TestApp.app.cacheDir, "profit.xlsx")
        AppScreen.click(activity, "导出Excel")
        // The save picker is answered with a cache file, so the app writes the workbook there.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The export has finished once the success toast from the string resource appears.
        waitUntil(activity) { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.auto_l10n_cef3f2b522dc) }
        // Reads the first column of the 利润明细 sheet: a header, then one order number per row in the
        // order seeded.
        val numbers = XSSFWorkbook(file.inputStream()).use { book -> book.getSheet("利润明细").map { it.getCell(0)?.toString() } }
        assertEquals(listOf("订单号", "DD001", "DD002"), numbers)
    }

    @Test
    fun anAlipayPaymentWithoutTheAlipayAppFailsAndTheShopStaysOnTheFreeTier() {
        // Without the Alipay app the SDK asks Alipay's gateway for a web cashier and uploads its logs: the stand-in
        // server alone is reached, every other host is sent to a closed local port.
        val direct = ProxySelector.getDefault()
        // Binds port 0 to get a free port and closes it at once, so connections there are refused.
        val closed = InetSocketAddress(InetAddress.getLoopbackAddress(), ServerSocket(0).use { it.localPort })
        ProxySelector.setDefault(object : ProxySelector() {
            // The server's host goes direct. Any other host goes to the closed port, as SOCKS for
            // socket-scheme URIs and as HTTP otherwise.
            override fun select(uri: URI): List<Proxy> = if (uri.host == URI(server.baseUrl()).host) direct.select(uri)
                else listOf(Proxy(if (uri.scheme == "socket") Proxy.Type.SOCKS else Proxy.Type.HTTP, closed))
            // Failed connections to the closed port are expected and ignored.
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        try {
            val activity = open("subscription")
            AppScreen.waitFor(activity, "查看套餐")
            AppScreen.click(activity, "查看套餐")
            AppScreen.click(activity, "支付宝")
            waitUntil(activity) { ShadowToast.getTextOfLatestToast() != null }
            // The SDK's own threads end before the network is given back.
            waitUntil(activity) { Thread.getAllStackTraces().values.none { stack -> stack.any { it.className.startsWith("com.alipay") } } }

            val payment = JSONArray(get("/api/subscription/payments")).getJSONObject(0)
            // The app logs the order string it sent under the tag AlipayHelper; the first line
            // with this prefix is parsed.
            val sent = ShadowLog.getLogsForTag("AlipayHelper").map { it.msg }.first { it.startsWith("orderString内容: ") }
            // Everything before &sign= is split into key=value pairs and URL-decoded, so
            // biz_content becomes the JSON holding out_trade_no and total_amount.
            val params = sent.removePrefix("orderString内容: ").substringBefore("&sign=").split('&')
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val order = JSONObject(params.getValue("biz_content"))
            assertEquals(payment.getString("outTradeNo"), order.getString("out_trade_no"))
            // The order carries the amount as a string and the server as a number; delta 0.0
            // requires them to be equal.
            assertEquals(payment.getDouble("amount"), order.getString("total_amount").toDouble(), 0.0)
            assertEquals("RSA2", params["sign_type"])
            // A non-empty value after &sign= shows the order string was signed.
            assertTrue(sent.substringAfter("&sign=", "").isNotEmpty())
            assertEquals("支付失败", ShadowToast.getTextOfLatestToast())
            assertEquals("pending", payment.getString("paymentStatus"))
            assertFalse(JSONObject(get("/api/subscription/status")).getBoolean("hasSubscription"))
        } finally {
            // Restored in finally so a failed assert does not leave later tests routed to the
            // closed port.
            ProxySelector.setDefault(direct)
        }
    }

    /**
     * Sends ApiConfig's bearer token, reads the whole body, and closes the response through use; a
     * missing body makes !! throw.
     */
    private fun get(path: String): String = Request.Builder().url(server.baseUrl() + path)
        .header("Authorization", "Bearer ${ApiConfig.accessToken}").build()
        .let { ApiConfig.httpClient.newCall(it).execute().use { response -> response.body!!.string() } }
}
