/*
 * Drives the upload progress dialog and the sync outcome dialog from one set of Compose state
 * fields, as a screen would around an upload. upload() runs ApiSyncService.syncAllData against the
 * signed-in test server, blocking the test thread. It copies the result's success, message and
 * count into those fields, and recomposition redraws both dialogs. One upload succeeds and both
 * dialogs are closed; the server is then stopped and a second upload must show its failure on both
 * dialogs.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.sync.SmartSyncEngine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncDialogsTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * Its server is the one the test stops to make the second upload fail.
     */
    @get:Rule(order = 1)
    val signedIn = TestApp.SignedIn("13800000051")

    // The dialogs' state, held and set as the settings screen holds it around an upload.
    private var showProgress by mutableStateOf(true)
    /**
     * Starts at PREPARING so the first frame shows the preparing label; upload() moves it to
     * SYNCING.
     */
    private var phase by mutableStateOf(SyncPhase.PREPARING)
    private var complete by mutableStateOf(false)
    private var failed by mutableStateOf(false)
    private var error by mutableStateOf("")
    private var statistics by mutableStateOf(SyncStatistics())
    /**
     * A non-null result is what opens SyncStatusDialog; that dialog's dismiss callback sets it
     * back to null.
     */
    private var result by mutableStateOf<SmartSyncEngine.SyncResult?>(null)

    /**
     * complete and failed are always set as opposites here, so only one of the success or failure
     * titles can show.
     */
    private fun upload() {
        phase = SyncPhase.SYNCING
        val sent = runBlocking { ApiSyncService.syncAllData() }
        complete = sent.success
        failed = !sent.success
        error = sent.message
        // failedCount is fixed at 1 on any failure and 0 on success, whatever sent.count is;
        // uploadedCount takes sent.count in both cases.
        statistics = SyncStatistics(uploadedCount = sent.count, failedCount = if (sent.success) 0 else 1)
        result = SmartSyncEngine.SyncResult(sent.success, sent.message, sent.count)
    }

    @Test
    fun uploadShowsItsProgressThenTheOutcomeAndAFailureWhenTheServerIsGone() {
        ProductRepository.createProduct("复合肥", 120.0, "袋", ProductCategory.FERTILIZER, 20.0)
        compose.setContent {
            // Progress reads 1f only once complete. The last argument, complete || failed, stays
            // false during the run, which the test pairs with the close button being absent.
            DetailedSyncProgressDialog(
                showProgress, SyncType.UPLOAD, "上传商品", "", if (complete) 1f else 0f, phase, emptyList(),
                complete, failed, error, statistics, { showProgress = false }, complete || failed
            )
            SyncStatusDialog(result != null, { result = null }, result)
        }
        compose.onNodeWithText("正在上传到云端").assertExists()
        compose.onNodeWithText("准备中").assertExists()
        // While it runs there is no button to close it.
        compose.onNodeWithText("auto_l10n_33246f6a5e5b").assertDoesNotExist()

        // Runs on the test thread; the node lookups that follow rely on the compose rule waiting
        // for recomposition first.
        upload()
        compose.onNodeWithText("上传到云端完成").assertExists()
        compose.onNodeWithText("100%").assertExists()
        assertTrue(statistics.uploadedCount > 0)
        compose.onNodeWithText("已上传 ${statistics.uploadedCount}").assertExists()
        compose.onNodeWithText("已同步 ${statistics.uploadedCount} 条").assertExists()
        // The outcome dialog's button clears result; the close button then calls the progress
        // dialog's dismiss, which sets showProgress to false.
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("auto_l10n_33246f6a5e5b").performClick()
        compose.onNodeWithText("上传到云端完成").assertDoesNotExist()

        // The second upload() relies on syncAllData returning an unsuccessful result, not
        // throwing, once the server is gone.
        signedIn.server.stop()
        // Reopens the progress dialog and clears the earlier success; failed is set again by
        // upload() itself.
        showProgress = true
        complete = false
        upload()
        compose.onNodeWithText("上传到云端失败").assertExists()
        // The message shows on the progress dialog's error card and in the outcome.
        compose.onAllNodesWithText(error).assertCountEquals(2)
        compose.onNodeWithText("同步失败").assertExists()
    }
}
