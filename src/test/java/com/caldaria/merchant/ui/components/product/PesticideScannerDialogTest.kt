/*
 * Checks the manual path of PesticideScannerDialog. With camera permission withheld, a
 * registration number is typed, searched and passed to onScanned. PesticideCatalogService then
 * looks that number up on the signed-in test server and must return exactly one candidate.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.caldaria.merchant.R
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.api.PesticideCatalogService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PesticideScannerDialogTest {
    @get:Rule
    val compose = createComposeRule()
    // The catalog answers signed-in users only.
    @get:Rule(order = 1)
    val signedIn = TestApp.SignedIn("13800000003")

    @Test
    fun manualRegistrationNumberIsLookedUpInTheCatalog() {
        val context = TestApp.app
        // Stays null unless onScanned fires, so a search that never reports fails the equality
        // check below.
        var scanned: String? = null
        // No camera here: the dialog offers the manual field.
        compose.setContent {
            PesticideScannerDialog(cameraPermissionGranted = false, onRequestCameraPermission = {}, onDismiss = {}, onScanned = { scanned = it })
        }
        // Typed with spaces on both sides; onScanned must receive it trimmed.
        compose.onNodeWithText(context.getString(R.string.pesticide_scan_manual_label)).performTextInput(" PD20990001 ")
        compose.onNodeWithText(context.getString(R.string.pesticide_scan_search)).performClick()
        assertEquals("PD20990001", scanned)

        // runBlocking waits for the suspend lookup, and getOrThrow turns a failed Result into a
        // test failure. single() then fails unless there is exactly one candidate.
        val result = runBlocking { PesticideCatalogService.searchScannedContent(scanned!!) }.getOrThrow()
        assertEquals("示例杀虫剂", result.candidates.single().item.productName)
    }
}
