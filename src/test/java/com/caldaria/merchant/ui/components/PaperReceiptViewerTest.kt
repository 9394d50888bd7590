/*
 * Walks a paper receipt viewer for an empty order through adding a gallery photo and deleting it
 * again, checking the count label and what onReceiptsUpdated receives. An Android compose rule is
 * used because picking from the gallery starts an activity for a result. Robolectric's shadow
 * activity captures that request, so the test can answer it with a real PNG written to the cache.
 */
package com.caldaria.merchant.ui.components

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.PaperReceipt
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaperReceiptViewerTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aPhotoFromTheGalleryIsAddedThenRemoved() {
        val activity = compose.activity
        val photo = File(activity.cacheDir, "paper.png")
        // A real, tiny PNG is written so that the returned Uri points at a readable image file.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val order = Order(
            id = "o9", orderNumber = "DD9", customerName = "王大田", customerPhone = "13876543210", address = "前进牧场",
            items = emptyList(), totalAmount = 0.0, status = OrderStatus.PENDING, createdAt = 0L
        )
        // Holds the last list passed to onReceiptsUpdated; the waits below poll it.
        var saved: List<PaperReceipt>? = null
        compose.setContent { PaperReceiptViewer(order, onDismiss = {}, onReceiptsUpdated = { saved = it }) }

        // The label shows saved receipts against a limit of 10.
        compose.onNodeWithText("0/10").assertExists()
        compose.onNodeWithText(activity.getString(R.string.prv_add_photo)).performClick()
        compose.onNodeWithText("从相册选择").performClick()
        // The gallery answers with the photo.
        val gallery = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The callback does not arrive at once, so the test polls for it for up to 40 seconds.
        compose.waitUntil(40_000) { saved?.size == 1 }
        compose.onNodeWithText("1/10").assertExists()
        assertEquals(Uri.fromFile(photo).toString(), saved!!.single().photoUri)

        // The receipt's delete button (after its view button), then the confirmation.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()))[0]
            .onChildren().filter(hasClickAction())[1].performClick()
        // The delete title text appears on more than one node; only the clickable one is the
        // confirming button.
        compose.onAllNodesWithText(activity.getString(R.string.paper_receipt_delete_title)).filterToOne(hasClickAction()).performClick()
        compose.waitUntil(40_000) { saved?.isEmpty() == true }
        compose.onNodeWithText("0/10").assertExists()
    }
}
