/*
 * These tests drive the login screen's jobs through MainActivity: password login after a wrong
 * attempt, phone code login, owner registration with a shop, and password reset by email and by
 * phone. Two tests work on the WeChat entry activities directly, and one opens the app through a
 * deep link. Codes the server sends are read back with server.lastCode. Success is judged by what
 * AuthDataStore holds or by logging in to the server straight, not by the screen. Fields without a
 * plain-text label are found through the companion's constants.
 */
package com.caldaria.merchant

import android.content.Intent
import android.net.Uri
import com.caldaria.merchant.auth.data.AuthDataStore
import com.caldaria.merchant.auth.service.WeChatAuthService
import com.caldaria.merchant.auth.utils.AuthErrorMessages
import com.caldaria.merchant.ui.navigation.VivoCouponIntent
import com.elnenia.merchant.wxapi.WXEntryActivity
import com.elnenia.merchant.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Sign-in jobs through MainActivity against the stand-in server.
 * The WeChat open SDK's classes fail the JVM's bytecode verifier ("Expecting a stackmap frame"), so
 * anything that reaches the SDK needs Surefire's argLine to add
 * `-XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h800dp-xhdpi")
class SignInJobsTest : MainActivityJobs() {
    @Test
    fun emailLoginShowsTheErrorForAWrongPasswordThenSignsIn() {
        // The owner gets an email so that the email login below has an account to find.
        registerOwner("13800138001", "owner1@shop.example", "secret1", "一号农资店")
        val activity = launch()
        AppScreen.type(activity, "密码", "wrong-1")
        AppScreen.type(activity, ACCOUNT_LABEL, "owner1@shop.example")
        AppScreen.click(activity, "登录")
        // The expected text is derived from the server's message through AuthErrorMessages, so the
        // check follows whatever mapping the app applies to it.
        AppScreen.waitFor(activity, AuthErrorMessages.getLoginErrorMessage("账号或密码错误"))

        // Only the password is typed again; the account field keeps what was typed before.
        AppScreen.type(activity, "密码", "secret1")
        AppScreen.click(activity, "登录")
        waitUntil { AuthDataStore(context).getStoredUser()?.email == "owner1@shop.example" }
    }

    @Test
    fun phoneAndSmsCodeLogin() {
        // With an empty email, this account can only be reached by its phone.
        registerOwner("13800138002", "", "secret1", "二号农资店")
        val activity = launch()
        AppScreen.click(activity, CODE_LOGIN_TAB)
        AppScreen.type(activity, PHONE_LABEL, "13800138002")
        AppScreen.click(activity, SEND_CODE_LABEL)
        // The code is sent in the background, so the test polls until the server has recorded one
        // before reading it.
        waitUntil { server.lastCode("13800138002") != null }
        AppScreen.type(activity, "验证码", server.lastCode("13800138002"))
        AppScreen.click(activity, "登录")
        // Only the digits of the stored phone are compared, so "138-0013-8002" would also pass.
        waitUntil { AuthDataStore(context).getStoredUser()?.phone?.filter { it.isDigit() } == "13800138002" }
    }

    @Test
    fun ownerRegistersAndCreatesTheShop() {
        // There is no registerOwner call here; the whole account and its shop come from the
        // registration form.
        val activity = launch()
        AppScreen.click(activity, REGISTER_LABEL)
        AppScreen.click(activity, "我是老板")
        AppScreen.type(activity, "手机号", "13800138003")
        AppScreen.click(activity, "获取验证码")
        waitUntil { server.lastCode("13800138003") != null }
        AppScreen.type(activity, "验证码", server.lastCode("13800138003"))
        AppScreen.type(activity, "确认密码", "secret1")
        AppScreen.type(activity, "密码", "secret1")
        AppScreen.type(activity, "真实姓名", "王老板")
        AppScreen.type(activity, "店铺名称", "三号农资店")
        AppScreen.click(activity, "注册并创建店铺")
        // A non-blank stored shop id shows that both registration and shop creation have finished.
        waitUntil { !AuthDataStore(context).getShopId().isNullOrBlank() }
        val token = login("13800138003", "secret1")
        assertEquals("三号农资店", JSONObject(get("/api/shops/my", token)).getString("name"))
    }

    @Test
    fun forgottenPasswordIsResetByEmailAndBySms() {
        registerOwner("13800138006", "owner6@shop.example", "secret1", "六号农资店")
        // The loop makes one pass per channel, each setting its own password: first by email
        // ("byMail6"), then by phone ("bySms66"). Each pass launches a new activity.
        for ((account, newPassword) in listOf("owner6@shop.example" to "byMail6", "13800138006" to "bySms66")) {
            val activity = launch()
            AppScreen.click(activity, "忘记密码")
            AppScreen.type(activity, RESET_ACCOUNT_LABEL, account)
            AppScreen.click(activity, RESET_SEND_CODE)
            // The server keys its codes by the account they went to, whether that is an email or a
            // phone.
            waitUntil { server.lastCode(account) != null }
            AppScreen.type(activity, RESET_CODE_LABEL, server.lastCode(account))
            AppScreen.type(activity, RESET_NEW_PASSWORD_LABEL, newPassword)
            AppScreen.type(activity, "确认密码", newPassword)
            AppScreen.click(activity, RESET_SUBMIT)
            // login throws until the reset has landed, so runCatching turns each failed attempt
            // into another poll.
            waitUntil { runCatching { login(account, newPassword) }.isSuccess }
        }
    }

    /** Needs the JVM to skip verifying the WeChat SDK's classes (see the class comment). */
    @Test
    fun weChatsAuthResponseHandsItsCodeToTheWaitingLoginOnce() {
        val codes = mutableListOf<String>()
        // Each code handed to the waiting callback is appended, so the list shows how many times
        // it fired.
        WeChatAuthService.pendingAuthCallback = { codes += it }
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).create().get()
        // A cancelled answer carries no code and must leave the list empty.
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        assertTrue(codes.isEmpty())
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-code-1" })
        assertEquals(listOf("wx-code-1"), codes)
        // After the first code the callback is cleared, so a later answer has no login left to
        // reach.
        assertEquals(null, WeChatAuthService.pendingAuthCallback)
        assertTrue(entry.isFinishing)
    }

    @Test
    fun weChatsAnswersReachTheEntryActivitiesUnderTheAppsPackage() {
        // WeChat answers a login or a payment by starting <application id>.wxapi.WX(Pay)EntryActivity.
        for (entry in listOf(WXEntryActivity::class.java, WXPayEntryActivity::class.java)) {
            // The intent names the class under the app's package name, e.g.
            // "<packageName>.wxapi.WXEntryActivity". The real classes sit in
            // com.elnenia.merchant.wxapi, so the name must resolve through an activity alias whose
            // targetActivity is the real class.
            val answer = Intent().setClassName(context, "${context.packageName}.wxapi.${entry.simpleName}")
            assertEquals(entry.name, context.packageManager.resolveActivity(answer, 0)?.activityInfo?.targetActivity)
        }
    }

    @Test
    fun vivoTrialLinkOpensTheSubscriptionScreen() {
        // The owner is signed in first so that the link is handled on the main screen rather than
        // the login screen.
        kotlinx.coroutines.runBlocking { TestApp.signIn(server, "13800138007") }
        val activity = launch(data = Uri.parse("heji://vivo-trial"))
        AppScreen.waitFor(activity, "专属优惠券")
        // The pending flag must be back to false once the coupon screen has opened.
        assertEquals(false, VivoCouponIntent.pending.value)
    }

    private companion object {
        // Labels the login screen shows under their resource names.
        const val ACCOUNT_LABEL = "auto_l10n_911ae2aaa582"
        /**
         * These labels are shown as plain text rather than under a resource name.
         */
        const val PHONE_LABEL = "手机号"
        const val CODE_LOGIN_TAB = "auto_l10n_c11d2dd0a41b"
        const val SEND_CODE_LABEL = "auto_l10n_084f68942b21"
        const val REGISTER_LABEL = "注册"
        const val RESET_ACCOUNT_LABEL = "auto_l10n_cb861d5e7247"
        const val RESET_SEND_CODE = "auto_l10n_014c3e8914ab"
        const val RESET_CODE_LABEL = "auto_l10n_3e3d59a25863"
        const val RESET_NEW_PASSWORD_LABEL = "auto_l10n_d22c9c008539"
        const val RESET_SUBMIT = "auto_l10n_22041cdb4ef2"
    }
}
