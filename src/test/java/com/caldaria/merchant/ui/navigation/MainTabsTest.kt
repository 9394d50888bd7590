/*
 * Launches the main activity through the MainActivityJobs base, whose server, launch and account
 * helpers the tests use, and checks where a signed-in account lands. A shop owner is signed in
 * before launch and walks the five bottom tabs, each recognised by a text its page shows. A
 * delivery member signs in through the login form and must reach the task list without the owner's
 * home page.
 */
package com.caldaria.merchant.ui.navigation

import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.MainActivityJobs
import com.caldaria.merchant.TestApp
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The logged-in shell from MainActivity: the merchant's bottom tabs, the driver's task list. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h800dp-xhdpi")
class MainTabsTest : MainActivityJobs() {
    @Test
    fun theBottomTabsSwitchBetweenHomeOrdersStockCustomersAndSettings() {
        // Signed in before launch, so no login form is filled; the home page's 常用功能 text confirms
        // the landing.
        runBlocking { TestApp.signIn(server, "13800138051") }
        val activity = launch()
        AppScreen.waitFor(activity, "常用功能")
        // Each pair is a tab label and a text that appears once that tab's page shows; ending on
        // 首页 checks the way back to the first tab.
        listOf("订单" to "搜索客户、订单号或地址", "库存" to "商品管理", "客户" to "搜索客户姓名或电话", "设置" to "深色模式", "首页" to "常用功能")
            .forEach { (tab, shows) ->
                AppScreen.click(activity, tab)
                AppScreen.waitFor(activity, shows)
            }
    }

    @Test
    fun aDriverAccountLandsOnTheDriversTaskList() {
        // The owner registers with a shop name; the driver passes null and joins the owner's shop
        // instead.
        val owner = registerOwner("13800138052", "", "secret1", "五二农资店")
        val driver = registerOwner("13800138053", "driver53@shop.example", "secret1", null)
        // The driver applies with the owner's invite code. The owner then approves that phone with
        // the DELIVERY role, and both happen before launch so the account has the role when it
        // logs in.
        post("/api/shops/apply-to-join", JSONObject().put("inviteCode", inviteCode(owner)).put("realName", "张司机").put("phone", "13800138053"), driver)
        approve(owner, "13800138053", role = "DELIVERY")

        val activity = launch()
        AppScreen.type(activity, "密码", "secret1")
        AppScreen.type(activity, "auto_l10n_911ae2aaa582", "driver53@shop.example")
        AppScreen.click(activity, "登录")
        AppScreen.waitFor(activity, "我的配送任务")
        // The merchant home text must be absent, so the driver does not get the owner's tabs.
        assertFalse(AppScreen.texts(activity).contains("常用功能"))
    }
}
