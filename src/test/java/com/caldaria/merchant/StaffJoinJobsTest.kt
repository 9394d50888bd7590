package com.caldaria.merchant

import com.caldaria.merchant.auth.data.AuthDataStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Staff registration from MainActivity. The waiting screen's spinner never lets the main looper go
 * idle, so the test only moves the looper's clock on (AppScreen.settle), never waits for idle.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h800dp-xhdpi")
class StaffJoinJobsTest : MainActivityJobs() {
    @Test
    fun staffRegistersWithAnInviteCodeGetsInOnceTheOwnerApprovesAndMayNotDeleteTheShopsData() {
        val owner = registerOwner("13800138041", "", "secret1", "四一农资店")
        val activity = launch()
        AppScreen.click(activity, "注册")
        AppScreen.click(activity, "我是员工")
        AppScreen.type(activity, "店铺邀请码", inviteCode(owner))
        AppScreen.click(activity, "验证")
        AppScreen.waitFor(activity, "将加入：四一农资店")
        AppScreen.type(activity, "手机号", "13800138042")
        AppScreen.click(activity, "获取验证码")
        waitUntil { server.lastCode("13800138042") != null }
        AppScreen.type(activity, "验证码", server.lastCode("13800138042"))
        AppScreen.type(activity, "确认密码", "secret1")
        AppScreen.type(activity, "密码", "secret1")
        AppScreen.type(activity, "真实姓名", "李店员")
        AppScreen.click(activity, "注册并申请加入")
        AppScreen.waitFor(activity, CHECK_NOW)

        AppScreen.click(activity, CHECK_NOW)
        AppScreen.settle(10)
        AppScreen.waitFor(activity, CHECK_NOW)
        approve(owner, "13800138042")
        AppScreen.click(activity, CHECK_NOW)
        AppScreen.waitFor(activity, "订单")
        val shopId = JSONObject(get("/api/shops/my", owner)).getString("id")
        assertEquals(shopId, AuthDataStore(context).getShopId())

        // Deleting all the shop's data is the owner's: the clerk is told so and offered no button.
        AppScreen.click(activity, "设置")
        AppScreen.click(activity, "数据管理")
        AppScreen.waitFor(activity, "只有店主可以删除店铺数据")
        AppScreen.settle(30)
        assertEquals(1, AppScreen.texts(activity).count { it == DELETE_ALL_DATA })
    }

    private companion object {
        // The waiting screen's check-now button, shown under its resource name.
        const val CHECK_NOW = "auto_l10n_43f56d635116"
        // The delete-all-data title, and the owner's button, under its resource name.
        const val DELETE_ALL_DATA = "auto_l10n_3c06abe11651"
    }
}
