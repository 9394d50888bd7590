package com.caldaria.merchant.service

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.auth.data.model.RegisterRequest
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.stubserver.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomerAiRecognitionTest {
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
    fun aPhotoWithNoCustomersTheServiceRecognisesGivesTheCodesMessage() = runBlocking {
        val phone = "13800000009"
        val auth = ApiAuthService()
        auth.sendRegisterCode(phone).getOrThrow()
        auth.registerWithEmail(
            RegisterRequest(email = "list@example.com", password = "secret123", phone = phone, verifyCode = server.lastCode(phone))
        ).getOrThrow()
        val app = ApplicationProvider.getApplicationContext<MerchantApplication>()
        val photo = File(app.cacheDir, "list.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }

        val error = runCatching { recognizeCustomersFromImage(Uri.fromFile(photo)) }.exceptionOrNull()
        assertEquals("没有识别到可导入的客户，请拍摄更清晰的名单", error?.message)
        // Without a session the service refuses before uploading anything.
        ApiConfig.clearTokens()
        val signedOut = CustomerAiRecognitionService.recognize(app, Uri.fromFile(photo))
        assertTrue(signedOut.isFailure)
        assertEquals("登录状态已失效，请重新登录后再试", signedOut.exceptionOrNull()?.message)
    }
}
