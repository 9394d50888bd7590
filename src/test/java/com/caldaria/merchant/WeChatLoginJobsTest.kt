package com.caldaria.merchant

import android.app.Activity
import com.caldaria.merchant.auth.data.AuthDataStore
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.auth.service.WeChatAuthService
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.di.AuthRepositoryEntryPoint
import com.elnenia.merchant.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * WeChat login from MainActivity's login screen against the stand-in server. WeChat is not
 * installed under Robolectric, so the app's own path stops at its install check with its notice
 * and nothing waits for a code. From there the tests play WeChat's part where the app hands over:
 * WXEntryActivity gets the SDK's auth response while a login waits, the code goes to the app's
 * AuthRepository, and the new WeChat account binds an existing account or creates one (the two
 * choices of the login screen's WeChat setup dialog), the login screen moving on as it signs in.
 * Reaching the SDK needs the argLine of SignInJobsTest's comment.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h800dp-xhdpi")
class WeChatLoginJobsTest : MainActivityJobs() {
    private val auth: AuthRepository
        get() = EntryPointAccessors.fromApplication(context, AuthRepositoryEntryPoint::class.java).authRepository()

    /** Taps WeChat login, then hands WXEntryActivity WeChat's answer with [code]; returns the account the backend asks to set up. */
    private fun weChatAnswers(activity: Activity, code: String): ApiAuthService.WeChatInfo {
        AppScreen.click(activity, WECHAT_LOGIN)
        assertEquals(WECHAT_NOT_INSTALLED, ShadowToast.getTextOfLatestToast())
        assertNull(WeChatAuthService.pendingAuthCallback)

        var received: String? = null
        WeChatAuthService.pendingAuthCallback = { received = it }
        Robolectric.buildActivity(WXEntryActivity::class.java).create().get()
            .onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; this.code = code })
        val answer = runBlocking { auth.loginWithWeChatCode(received!!) }.getOrThrow()
        assertTrue(answer.needSetup)
        return answer.wechatInfo!!
    }

    @Test
    fun weChatBindsAnExistingAccountAndOpensItsShop() {
        registerOwner("13800138041", "owner41@shop.example", "secret1", "四一农资店")
        val activity = launch()
        val info = weChatAnswers(activity, "wx-bind-41")
        runBlocking { auth.bindWeChatAndLogin("owner41@shop.example", "secret1", info) }.getOrThrow()
        AppScreen.waitFor(activity, "订单")
        assertEquals("owner41@shop.example", AuthDataStore(context).getStoredUser()?.email)
        // The next WeChat login with this account signs straight in to the bound account.
        val again = post("/api/auth/wechat/login", JSONObject().put("code", "wx-bind-41"))
        assertEquals("owner41@shop.example", again.getJSONObject("user").getString("email"))
    }

    @Test
    fun weChatCreatesANewAccountThatGoesOnToShopSetup() {
        val activity = launch()
        val info = weChatAnswers(activity, "wx-new-42")
        runBlocking { auth.createWeChatUser(info, "微信店主") }.getOrThrow()
        AppScreen.waitFor(activity, "设置店铺")
        val again = post("/api/auth/wechat/login", JSONObject().put("code", "wx-new-42"))
        assertEquals("微信店主", again.getJSONObject("user").getString("displayName"))
        assertEquals(again.getJSONObject("user").getString("id"), AuthDataStore(context).getStoredUser()?.id)
    }

    private companion object {
        // The login screen's WeChat button and the notice the app shows when WeChat is missing.
        const val WECHAT_LOGIN = "auto_l10n_e2537363335a"
        const val WECHAT_NOT_INSTALLED = "auto_l10n_551ef600afc2"
    }
}
