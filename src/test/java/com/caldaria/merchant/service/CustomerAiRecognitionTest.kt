/*
 * Sends a tiny fake photo through customer recognition while signed in and expects the failure
 * message for a list with no importable customers. It then clears the tokens and expects recognize
 * to fail with the re-login message.
 */
package com.caldaria.merchant.service

import android.net.Uri
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.api.ApiConfig
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomerAiRecognitionTest {
    @get:Rule
    val signedIn = TestApp.SignedIn("13800000009")

    @Test
    fun aPhotoWithNoCustomersTheServiceRecognisesGivesTheCodesMessage() = runBlocking {
        val app = TestApp.app
        val photo = File(app.cacheDir, "list.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }

        // runCatching keeps the thrown error so its message can be compared; a success would leave
        // error null and fail the assertion.
        val error = runCatching { recognizeCustomersFromImage(Uri.fromFile(photo)) }.exceptionOrNull()
        assertEquals("没有识别到可导入的客户，请拍摄更清晰的名单", error?.message)
        // Without a session the service refuses before uploading anything.
        ApiConfig.clearTokens()
        val signedOut = CustomerAiRecognitionService.recognize(app, Uri.fromFile(photo))
        assertTrue(signedOut.isFailure)
        assertEquals("登录状态已失效，请重新登录后再试", signedOut.exceptionOrNull()?.message)
    }
}
