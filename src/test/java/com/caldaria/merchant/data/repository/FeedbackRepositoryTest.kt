/*
 * Uploads a three-byte photo from the app's cache to the signed-in stub server. It fetches the
 * returned URL with the shared HTTP client to confirm the same bytes are served, then submits
 * feedback that carries that URL.
 */
package com.caldaria.merchant.data.repository

import android.net.Uri
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.api.ApiConfig
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackRepositoryTest {
    @get:Rule
    val signedIn = TestApp.SignedIn("13800000001")

    @Test
    fun feedbackWithAPhotoUploadsThePhotoAndSendsItsUrl() = runBlocking {
        val app = TestApp.app
        val photo = File(app.cacheDir, "leaf.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        val url = ImageUploadRepository().uploadImage(app, Uri.fromFile(photo), "feedback").getOrThrow()
        // use closes the response after its body bytes are read.
        val served = ApiConfig.httpClient.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

        assertArrayEquals(byteArrayOf(1, 2, 3), served)
        // The uploaded URL goes into the image list; the third argument is left null.
        assertTrue(FeedbackRepository().submitFeedback("功能建议", "希望增加农药台账", null, listOf(url)).isSuccess)
    }
}
