/*
 * Runs the app's backup and expiry-reminder workers inside an app started by TestApp, with the
 * stub server as backend. The helpers enqueue a worker or trigger a check, then keep idling the
 * main looper until WorkManager reports success or the notification appears. They give up after 60
 * s.
 */
package com.caldaria.merchant.utils

import android.app.Notification
import android.app.NotificationManager
import android.os.Environment
import android.os.Looper
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.stubserver.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class AppWorkersTest {
    /**
     * Each test instance gets its own stub server on a free port, and stopServer stops it again.
     */
    private val server = StubServer().start(0)
    private val app get() = TestApp.app
    private val workManager get() = WorkManager.getInstance(app)

    @Before
    fun startApp() {
        // Storage is reported as mounted, so code that checks the external storage state finds it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        TestApp.start()
    }

    @After
    fun stopServer() {
        server.stop()
        TestApp.stop()
    }

    @Test
    fun theAutoBackupWorkerWritesABackupAndKeepsAtMostTheConfiguredNumber() {
        // The app schedules the periodic backup at start; the test runs the worker itself.
        assertFalse(workManager.getWorkInfosForUniqueWork("auto_backup_work").get().single().state.isFinished)
        // With the limit at 2, a run that leaves more backups than that must delete down to two.
        SharedPrefsHelper.setMaxBackupFiles(2)
        run(OneTimeWorkRequest.from(AutoBackupWorker::class.java))
        // The test takes the first listed backup as the one this run has just written.
        val first = SharedPrefsHelper.getBackupFiles().first()

        // Two older backups from earlier days lie beside it.
        val older = listOf("20200101_000000", "20200102_000000").mapIndexed { day, stamp ->
            File(first.parentFile, first.name.replace(Regex("\\d{8}_\\d{6}"), stamp)).also {
                first.copyTo(it)
                it.setLastModified(1_577_836_800_000L + day * 86_400_000L)
            }
        }
        // This run writes a fourth file beside the three. With the limit at 2, the oldest copy,
        // older[0], must be among those removed.
        run(OneTimeWorkRequest.from(AutoBackupWorker::class.java))

        val kept = SharedPrefsHelper.getBackupFiles()
        assertEquals(2, kept.size)
        assertFalse(older[0].exists())
        // The kept backups must be this run's files: the first kept one is no older than the
        // backup from the first run.
        assertTrue(kept.first().lastModified() >= first.lastModified())
    }

    @Test
    fun theExpiryReminderNotifiesOfABatchThatExpiresSoon() = runBlocking {
        TestApp.signIn(server, "13800000041")
        val product = ProductRepository.createProduct("吡虫啉", 18.0, "瓶", ProductCategory.PESTICIDE, 0.0)
        val day = 86_400_000L
        // The batch expires 10 days from now, inside the 30-day window the reminder text speaks
        // of.
        PurchaseBatchRepository.addBatch(
            PurchaseBatch(
                id = "", batchNumber = PurchaseBatchRepository.generateBatchNumber(), productId = product.id, productName = product.name,
                quantity = 10, unitCost = 12.0, totalCost = 120.0, remainingQuantity = 10, unit = "瓶",
                purchaseDate = System.currentTimeMillis(), expiryDate = System.currentTimeMillis() + 10 * day, operatedBy = "店主"
            )
        )

        ExpiryReminderWorker.checkNow(app)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The check can finish after checkNow returns, so the test waits for notification 2002 to
        // be posted.
        waitUntil { notifications.getNotification(2002) != null }
        val notification = notifications.getNotification(2002)
        // The message counts one expiring batch.
        assertEquals("有 1 个批次将在30天内到期，请提前安排销售或处理", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    private fun run(request: OneTimeWorkRequest) {
        workManager.enqueue(request)
        // Only SUCCEEDED ends the wait. A worker that fails or never runs ends in the timeout
        // check below.
        waitUntil { workManager.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
    }

    private fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        // WorkManager starts each worker on the main thread.
        while (!done()) {
            // check throws IllegalStateException with the message "timed out" once 60 s have
            // passed.
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // The main looper must be idled, or the workers' main-thread steps never run.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
