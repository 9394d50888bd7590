/*
 * Signs in, launches MainActivity through MainActivityJobs and taps each home quick action in
 * turn. Each tap must show a text from that action's screen, and the test returns home before the
 * next action.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.MainActivityJobs
import com.caldaria.merchant.TestApp
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h800dp-xhdpi")
class HomeScreenTest : MainActivityJobs() {
    @Test
    fun homesQuickActionsOpenTheirScreens() {
        runBlocking { TestApp.signIn(server, "13800138061") }
        val activity = launch()
        listOf(
            "开单" to "新建订单", "拍照开单" to "票据开单", "库存" to "商品管理", "盘点" to "搜索记录",
            "客户" to "搜索客户姓名或电话", "配送任务" to "待发布", "利润" to "概览", "记事本" to "auto_l10n_2cf11f397b9d"
        ).forEach { (action, shows) ->
            AppScreen.waitFor(activity, "常用功能")
            AppScreen.click(activity, action)
            AppScreen.waitFor(activity, shows)
            @Suppress("DEPRECATION") activity.onBackPressed()
            AppScreen.settle(10)
            // Back does not always land on home, so if the 常用功能 header is missing, the 首页 tab is
            // tapped before the next action.
            if (AppScreen.texts(activity).none { it == "常用功能" }) AppScreen.click(activity, "首页")
        }
    }
}
