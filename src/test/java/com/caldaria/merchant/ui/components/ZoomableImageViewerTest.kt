/*
 * Writes two small PNG files to the cache and shows them in ZoomableImageViewer as local images.
 * It then checks the page counter, the index reported after a swipe, and that the close button
 * fires onDismiss.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.caldaria.merchant.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZoomableImageViewerTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun viewerPagesThroughThePhotosAndCloses() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val photos = (1..2).map { n ->
            val file = File(context.cacheDir, "receipt$n.png")
            file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            Uri.fromFile(file)
        }
        // -1 means no callback yet. After one left swipe the zero-based index must be 1, shown as
        // 2/2.
        var page = -1
        var closed = false
        compose.setContent {
            ZoomableImageViewer(imageUris = photos, onDismiss = { closed = true }, onIndexChange = { page = it }, isLocalImage = true)
        }

        compose.onNodeWithText("1/2").assertExists()
        // The pager is the single node with a scroll action, since onNode fails on more than one;
        // a left swipe moves forward one page.
        compose.onNode(hasScrollAction()).performTouchInput { swipeLeft() }
        compose.onNodeWithText("2/2").assertExists()
        assertEquals(1, page)

        // The close label is read from the string resource, so the lookup follows the current
        // locale.
        compose.onNodeWithText(context.getString(R.string.close)).performClick()
        assertEquals(true, closed)
    }
}
