/*
 * Drives the referral center as a signed-in shop owner, against the stub server. The server is set
 * to give the shop a yearly plan. The referral code is then read through ReferralRepository, and
 * the screen is awaited until it shows that same code. Next it checks the invite text copied to
 * the clipboard. Last, it submits a withdrawal of 50, which the server is expected to refuse.
 */
package com.caldaria.merchant.ui.screens

import android.content.ClipboardManager
import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.repository.ReferralRepository
import com.caldaria.merchant.ui.screens.SignedInRoutes.open
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The referral center from the settings screen's referral button, the owner signed in against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h1400dp-xhdpi")
class ReferralCenterScreenTest {
    /**
     * The rule signs this phone number in before each test and exposes the server and the shop id.
     */
    @get:Rule
    val signedIn = TestApp.SignedIn("13800000016")

    /**
     * Destroys the activity that open started, so its compositions stop before the next test.
     */
    @After
    fun stop() {
        SignedInRoutes.close()
    }

    @Test
    fun anOwnerWithAPlanCopiesTheInviteTextAndTheServerRefusesAWithdrawalBeyondTheBalance() {
        // Only the owner of a shop with a running plan may refer.
        signedIn.server.setPlan(signedIn.shopId, "yearly")
        // Uses the token the sign-in left in ApiConfig. getOrThrow fails the test at once if the
        // summary call fails.
        val code = runBlocking { ReferralRepository.getSummary(ApiConfig.accessToken!!).getOrThrow().code }
        val activity = open("settings")
        // Opens the referral center from settings through the control with this key.
        AppScreen.click(activity, "auto_l10n_1b0c89859193")
        AppScreen.waitFor(activity, code)

        AppScreen.click(activity, "复制邀请文案")
        val clipboard = TestApp.app.getSystemService(ClipboardManager::class.java)!!
        // The clipboard text must equal buildInviteMessage for the same code, character for
        // character.
        assertEquals(buildInviteMessage(code), clipboard.primaryClip?.getItemAt(0)?.text?.toString())

        AppScreen.click(activity, "申请提现")
        AppScreen.type(activity, "提现金额", "50")
        AppScreen.type(activity, "收款人姓名", "王老板")
        AppScreen.type(activity, "收款账号", "6222000011112222")
        AppScreen.click(activity, "提交")
        // The screen must show the insufficient-balance error; the request is not expected to go
        // through.
        AppScreen.waitFor(activity, "可提现余额不足")
    }
}
