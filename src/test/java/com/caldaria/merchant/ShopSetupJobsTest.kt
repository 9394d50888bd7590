/*
 * Each test registers an account with no shop, since registerOwner's shop argument is null. It
 * then signs in on the login screen and waits for shop setup. From there it takes one of that
 * screen's three ways: create a shop, apply to join another owner's shop by invite code, or bind
 * an account that already has a shop. Outcomes are checked on the server through separate logins
 * and in AuthDataStore.
 */
package com.caldaria.merchant

import android.app.Activity
import com.caldaria.merchant.auth.data.AuthDataStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** An account without a shop signs in from MainActivity and lands on shop setup: create, join or bind. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h800dp-xhdpi")
class ShopSetupJobsTest : MainActivityJobs() {
    private fun signInWithoutShop(phone: String): Activity {
        registerOwner(phone, "u$phone@shop.example", "secret1", null)
        val activity = launch()
        AppScreen.type(activity, "密码", "secret1")
        // The account field is found by its resource name, the same label as SignInJobsTest's
        // ACCOUNT_LABEL.
        AppScreen.type(activity, "auto_l10n_911ae2aaa582", "u$phone@shop.example")
        AppScreen.click(activity, "登录")
        AppScreen.waitFor(activity, "设置店铺")
        return activity
    }

    @Test
    fun createsTheShopAndOpensMain() {
        val activity = signInWithoutShop("13800138031")
        AppScreen.type(activity, "店铺名称", "三一农资店")
        AppScreen.click(activity, "确认创建")
        AppScreen.waitFor(activity, "订单")
        val token = login("u13800138031@shop.example", "secret1")
        val shop = JSONObject(get("/api/shops/my", token))
        assertEquals("三一农资店", shop.getString("name"))
        // The shop id the app stored must be the id the server gave the new shop.
        assertEquals(shop.getString("id"), AuthDataStore(context).getShopId())
    }

    @Test
    fun appliesToJoinAShopWithItsInviteCode() {
        // The owner has no email, and the value returned serves as the owner's token for
        // inviteCode and the member list.
        val owner = registerOwner("13800138032", "", "secret1", "三二农资店")
        val activity = signInWithoutShop("13800138033")
        AppScreen.click(activity, "加入店铺")
        AppScreen.type(activity, "店铺邀请码", inviteCode(owner))
        AppScreen.click(activity, "申请加入")
        AppScreen.waitFor(activity, "已申请加入店铺，等待审批")
        val members = JSONArray(get("/api/shops/members", owner))
        // single fails unless exactly one member has the applicant's phone; optString gives "" to
        // members without one, so they never match.
        val applicant = (0 until members.length()).map { members.getJSONObject(it) }.single { it.optString("phone") == "13800138033" }
        assertEquals("PENDING", applicant.getString("status"))
    }

    @Test
    fun bindsAnExistingAccountAndOpensItsShop() {
        registerOwner("13800138034", "owner34@shop.example", "secret1", "三四农资店")
        // The account signed in here is 13800138035's, but after binding the stored user must be
        // owner34's.
        val activity = signInWithoutShop("13800138035")
        AppScreen.click(activity, "绑定账号")
        AppScreen.type(activity, "邮箱或手机号", "owner34@shop.example")
        AppScreen.type(activity, "密码", "secret1")
        AppScreen.click(activity, "绑定并登录")
        AppScreen.waitFor(activity, "订单")
        assertEquals("owner34@shop.example", AuthDataStore(context).getStoredUser()?.email)
    }
}
