package com.caldaria.merchant.ui.screens

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.caldaria.merchant.auth.data.model.RegisterRequest
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.repository.ReferralRepository
import com.caldaria.merchant.data.repository.ShopRepository
import com.caldaria.merchant.stubserver.StubServer
import com.caldaria.merchant.ui.theme.CaldaRiaTheme
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// MerchantApplication joins the build with the start chain; until then the plain Application hosts this.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReferralCenterScreenTest {
    // The screen's loading resumes on the thread its network call ends on, as on a device's main
    // dispatcher, rather than waiting for the test clock.
    @OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
    @get:Rule
    val compose = createComposeRule(effectContext = UnconfinedTestDispatcher())
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer().start(0)
        System.setProperty(ApiConfig.BACKEND_URL_PROPERTY, server.baseUrl())
    }

    @After
    fun stopServer() {
        ApiConfig.clearTokens()
        server.stop()
    }

    @Test
    fun anOwnerWithAPlanCopiesTheInviteTextAndTheServerRefusesAWithdrawalBeyondTheBalance() {
        val code = runBlocking {
            val phone = "13800000016"
            val auth = ApiAuthService()
            auth.sendRegisterCode(phone).getOrThrow()
            val user = auth.registerWithEmail(
                RegisterRequest(email = "referral@example.com", password = "secret123", phone = phone, verifyCode = server.lastCode(phone))
            ).getOrThrow().user
            val shop = ShopRepository().createShop("推荐测试农资店", user.id).getOrThrow()
            // Only the owner of a shop with a running plan may refer.
            server.setPlan(shop.id, "yearly")
            ReferralRepository.getSummary(ApiConfig.accessToken!!).getOrThrow().code
        }
        compose.setContent { CaldaRiaTheme { ReferralCenterScreen(rememberNavController()) } }
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("累计佣金", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        val list = compose.onNode(hasScrollAction())
        list.performScrollToNode(hasText(code))
        compose.onNodeWithText("复制邀请文案").performClick()
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
        assertEquals(buildInviteMessage(code), clipboard.primaryClip?.getItemAt(0)?.text?.toString())

        list.performScrollToNode(hasText("申请提现"))
        compose.onNodeWithText("申请提现").performClick()
        compose.onNode(hasSetTextAction() and hasText("提现金额")).performTextInput("50")
        compose.onNode(hasSetTextAction() and hasText("收款人姓名")).performTextInput("王老板")
        compose.onNode(hasSetTextAction() and hasText("收款账号")).performTextInput("6222000011112222")
        // The dialog's buttons: cancel, then submit.
        compose.onAllNodes(hasClickAction() and isEnabled() and !hasSetTextAction()).onLast().performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("可提现余额不足")).fetchSemanticsNodes().isNotEmpty() }
    }
}
