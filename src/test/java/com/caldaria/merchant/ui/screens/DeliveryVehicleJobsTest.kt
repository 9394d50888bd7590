package com.caldaria.merchant.ui.screens

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.auth.data.model.RegisterRequest
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.DeliveryVehicleApiService
import com.caldaria.merchant.data.repository.ShopRepository
import com.caldaria.merchant.stubserver.StubServer
import com.caldaria.merchant.ui.theme.CaldaRiaTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeliveryVehicleJobsTest {
    private lateinit var server: StubServer

    @Before
    fun signIn(): Unit = runBlocking {
        server = StubServer().start(0)
        System.setProperty(ApiConfig.BACKEND_URL_PROPERTY, server.baseUrl())
        val phone = "13800000018"
        val authService = ApiAuthService()
        authService.sendRegisterCode(phone).getOrThrow()
        val user = authService.registerWithEmail(
            RegisterRequest(email = "fleet@example.com", password = "secret123", phone = phone, verifyCode = server.lastCode(phone))
        ).getOrThrow()
        ShopRepository().createShop("青禾农资", user.user.id).getOrThrow()
    }

    @After
    fun stopServer() {
        ApiConfig.clearTokens()
        server.stop()
    }

    @Test
    fun vehiclesAreAddedSetDefaultAndRemoved() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CaldaRiaTheme { DeliveryVehicleManagementDialog(onDismiss = {}) } }
        AppScreen.waitFor(activity, "添加车辆")
        addVehicle(activity, "蒙A12345", "李师傅")
        addVehicle(activity, "蒙B67890", "张师傅")

        // The first vehicle (the default) is removed after the confirmation.
        AppScreen.click(activity, "删除")
        AppScreen.click(activity, "删除")
        waitUntilGone(activity, "蒙A12345")

        // The one left becomes the default from its edit dialog.
        AppScreen.click(activity, "编辑")
        AppScreen.click(activity, "设为默认")
        waitUntilGone(activity, "设为默认")

        val onServer = runBlocking { DeliveryVehicleApiService.list().getOrThrow() }
        assertEquals(listOf("蒙B67890" to true), onServer.map { it.plateNumber to it.isDefault })
    }

    private fun addVehicle(activity: Activity, plate: String, driver: String) {
        AppScreen.click(activity, "添加车辆")
        AppScreen.type(activity, "车牌号", plate)
        AppScreen.type(activity, "司机姓名", driver)
        AppScreen.click(activity, "保存")
        AppScreen.waitFor(activity, plate)
    }

    private fun waitUntilGone(activity: Activity, text: String) {
        repeat(300) {
            AppScreen.settle(1)
            if (AppScreen.texts(activity).none { it.contains(text) }) return
            Thread.sleep(80)
        }
        throw AssertionError("\"$text\" still shows: ${AppScreen.texts(activity)}")
    }
}
