package com.caldaria.merchant.data.repository

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.caldaria.merchant.auth.data.model.RegisterRequest
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.stubserver.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FeedbackRepositoryTest {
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
    fun feedbackWithAPhotoUploadsThePhotoAndSendsItsUrl() = runBlocking {
        val phone = "13800000001"
        val auth = ApiAuthService()
        auth.sendRegisterCode(phone).getOrThrow()
        auth.registerWithEmail(
            RegisterRequest(email = "feedback@example.com", password = "secret123", phone = phone, verifyCode = server.lastCode(phone))
        ).getOrThrow()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val photo = File(context.cacheDir, "leaf.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        val url = ImageUploadRepository().uploadImage(context, Uri.fromFile(photo), "feedback").getOrThrow()
        val served = ApiConfig.httpClient.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

        assertArrayEquals(byteArrayOf(1, 2, 3), served)
        assertTrue(FeedbackRepository().submitFeedback("功能建议", "希望增加农药台账", null, listOf(url)).isSuccess)
    }
}
