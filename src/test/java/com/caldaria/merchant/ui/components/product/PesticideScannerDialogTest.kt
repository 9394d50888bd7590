package com.caldaria.merchant.ui.components.product

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.model.RegisterRequest
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.PesticideCatalogService
import com.caldaria.merchant.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PesticideScannerDialogTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StubServer

    @Before
    fun signIn() = runBlocking {
        server = StubServer().start(0)
        System.setProperty(ApiConfig.BACKEND_URL_PROPERTY, server.baseUrl())
        // The catalog answers signed-in users only.
        val phone = "13800000003"
        val authService = ApiAuthService()
        authService.sendRegisterCode(phone).getOrThrow()
        authService.registerWithEmail(
            RegisterRequest(email = "scan@example.com", password = "secret123", phone = phone, verifyCode = server.lastCode(phone))
        ).getOrThrow()
        Unit
    }

    @After
    fun stopServer() {
        ApiConfig.clearTokens()
        server.stop()
    }

    @Test
    fun manualRegistrationNumberIsLookedUpInTheCatalog() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        var scanned: String? = null
        // No camera here: the dialog offers the manual field.
        compose.setContent {
            PesticideScannerDialog(cameraPermissionGranted = false, onRequestCameraPermission = {}, onDismiss = {}, onScanned = { scanned = it })
        }
        compose.onNodeWithText(context.getString(R.string.pesticide_scan_manual_label)).performTextInput(" PD20990001 ")
        compose.onNodeWithText(context.getString(R.string.pesticide_scan_search)).performClick()
        assertEquals("PD20990001", scanned)

        val result = runBlocking { PesticideCatalogService.searchScannedContent(scanned!!) }.getOrThrow()
        assertEquals("示例杀虫剂", result.candidates.single().item.productName)
    }
}
