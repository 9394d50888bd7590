/*
 * Checks that PrintHelper's order printing, PDF sharing and delivery-note printing reach the
 * recording print stack, and that BluetoothOrderPrinter writes ESC/POS bytes to a paired printer's
 * socket. Each suspending print call goes through onMainLooper, which starts it on the main
 * dispatcher and advances Robolectric's main looper until it completes. A job is recorded only
 * when the proxied print service receives a print call. It carries the page that LoadingWebView
 * held when its print adapter was made. Jobs pile up in the shared PrintFrameworkRecord, so each
 * print test clears it first and then reads the jobs in the order they were sent.
 */
package com.caldaria.merchant.ui.util

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.print.PrintAttributes
import androidx.test.core.app.ApplicationProvider
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryItem
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.utils.SharedPrefsHelper
import java.io.File
import java.nio.charset.Charset
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Every line is bought twice (quantity 2.0), so the total is twice the sum of the prices: 25.0 and
 * 120.0 give 290.0. Item ids are the order id plus the line index, for example o1_0 and o1_1.
 */
private fun order(id: String, number: String, vararg lines: Pair<String, Double>) = Order(
    id = id,
    orderNumber = number,
    customerName = "李四",
    customerPhone = "13800000000",
    address = "博乐市青得里镇",
    items = lines.mapIndexed { index, (name, price) -> OrderItem("${id}_$index", "p_${id}_$index", name, price, 2.0, "袋") },
    totalAmount = lines.sumOf { it.second * 2 },
    status = OrderStatus.COMPLETED,
    createdAt = 1_767_225_600_000L
)

/** Runs a suspending call started on the main thread while the main looper's clock moves on. */
private fun <T> onMainLooper(block: suspend () -> T): T {
    // On the main thread, Main.immediate runs the block at once up to its first suspension.
    // Everything it resumes later is queued on the main looper, which only moves when the loop
    // below idles it.
    val call = CoroutineScope(Dispatchers.Main.immediate).async { block() }
    // A wall-clock limit of 60 s. A call still running then makes getCompleted below throw instead
    // of waiting forever.
    val deadline = System.currentTimeMillis() + 60_000
    while (!call.isCompleted && System.currentTimeMillis() < deadline) {
        // idleFor moves the looper's clock 100 ms and runs what falls due by then, so delayed
        // posts fire. The short sleep lets work on other threads post its result back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
    // Work the call left on the main looper (page loads, print jobs) runs before the result is read.
    shadowOf(Looper.getMainLooper()).idle()
    // getCompleted rethrows the exception of a call that failed. The Bluetooth test relies on this
    // to read the error through runCatching.
    @Suppress("OPT_IN_USAGE")
    return call.getCompleted()
}

/**
 * The plain Application keeps the app's own startup out of these tests. The two shadows give
 * WebView loading and printing, and PdfDocument pages, a body.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [LoadingWebView::class, CountingPdfDocument::class])
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class PrintJobsTest {
    /**
     * Two lines at 25.0 and 120.0, each ×2, so the printed total must read 290.00.
     */
    private val order = order("o1", "SO-0001", "草甘膦水剂" to 25.0, "尿素" to 120.0)
    private lateinit var activity: PrintingActivity

    @Before
    fun setUp() {
        // PrintFrameworkRecord is a process-wide object. Jobs left by an earlier test would make
        // single() and the destructuring below fail.
        PrintFrameworkRecord.jobs.clear()
        // setup() takes the activity through create, start and resume. Its getSystemService hands
        // out the PrintManager backed by the recording proxy.
        activity = Robolectric.buildActivity(PrintingActivity::class.java).setup().get()
        // The local store's preferences as MerchantApplication opens them on start; delivery notes
        // look orders up there.
        SharedPrefsHelper.init(activity)
    }

    @Test
    fun printingAnOrderSendsItsLinesAndTotalToTheSystemPrintService() {
        onMainLooper { PrintHelper(activity).printOrder(order) }
        val job = PrintFrameworkRecord.jobs.single()
        assertTrue(job.name.contains("SO-0001"))
        // With no saved print settings the job asks for A4.
        assertEquals(PrintAttributes.MediaSize.ISO_A4, job.attributes?.mediaSize)
        assertTrue(job.html.contains("草甘膦水剂") && job.html.contains("尿素"))
        assertTrue(job.html.contains("290.00"))
    }

    @Test
    fun printingUsesThePaperSavedInPrintSettings() {
        // Once DOT_MATRIX_190 is the saved default paper, the job's width and the page's CSS size
        // both follow it.
        PrintSettingsRepository.updateSettings(activity, PrintSettings(defaultSystemPaper = PrintPaperFormat.DOT_MATRIX_190))
        onMainLooper { PrintHelper(activity).printOrder(order) }
        val job = PrintFrameworkRecord.jobs.single()
        assertEquals(PrintPaperFormat.DOT_MATRIX_190.toMediaSize().widthMils, job.attributes?.mediaSize?.widthMils)
        assertTrue(job.html.contains("size: 190mm 140mm"))
    }

    @Test
    fun anOrderPdfIsWrittenAndOfferedToShare() {
        // shareOrderPdf reports success as true. Its PDF is drawn through CountingPdfDocument, so
        // the file holds only the header line and a page count.
        assertTrue(onMainLooper { PrintHelper(activity).shareOrderPdf(order) })
        // nextStartedActivity takes the intent the activity started, here the share chooser
        // wrapping the send intent.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        val pdf = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${activity.packageName}.fileprovider", pdf.authority)
        // When there is no external cache the cache directory is used instead. The share folder
        // must hold exactly one file.
        val written = File(activity.externalCacheDir ?: activity.cacheDir, "order_share_pdf").listFiles()!!.single()
        assertTrue(written.readText().startsWith("%PDF"))
    }

    @Test
    fun deliveryNotesPrintSingleMergedAndRemaining() {
        val second = order("o2", "SO-0002", "复合肥" to 160.0)
        // A pending batch for o1 that carries o1's own lines. Each delivery item has quantity 2
        // and copies the line's product, unit, name and price.
        val batch = DeliveryBatch("b1", 1, order.id, order.items, DeliveryStatus.PENDING, "王师傅", null, null)
        val items = order.items.map { DeliveryItem("d_${it.id}", batch.id, it.productId, 2, it.unit, it.productName, it.price) }
        val helper = PrintHelper(activity)
        // Three separate print calls make three jobs, and the destructuring below depends on them
        // arriving in this order.
        onMainLooper { helper.printDeliveryNote(batch, items) }
        onMainLooper { helper.printMergedDeliveryNotes(listOf(order, second)) }
        // Ordered quantities as the delivery records hold them; nothing is delivered yet.
        (order.items + second.items).forEach { DeliveryRepository.setTotalOrderQuantity(it.id, 2) }
        onMainLooper { helper.printRemainingDeliveryItems(listOf(order, second)) }
        val (single, merged, remaining) = PrintFrameworkRecord.jobs
        assertTrue(single.html.contains("草甘膦水剂") && !single.html.contains("复合肥"))
        assertTrue(merged.html.contains("草甘膦水剂") && merged.html.contains("复合肥"))
        // The remaining note must list lines from both orders: 尿素 from o1 and 复合肥 from o2.
        assertTrue(remaining.html.contains("尿素") && remaining.html.contains("复合肥"))
    }

    @Test
    fun aDeliveryNoteIsSavedAsPdfThroughTheSystemPrintDialog() {
        // This call only opens a choice dialog. No job is sent until an item is picked.
        onMainLooper { PrintHelper(activity).printMergedDeliveryNotesAndSavePdf(listOf(order)) }
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Picking the first item and idling again sends exactly one job. Its name keeps the
        // merged-note prefix and the _PDF suffix.
        shadowOf(dialog).clickOnItem(0)
        shadowOf(Looper.getMainLooper()).idle()
        val job = PrintFrameworkRecord.jobs.single()
        assertTrue(job.name.startsWith("合并配送单-") && job.name.endsWith("_PDF"))
        assertTrue(job.html.contains("草甘膦水剂"))
    }
}

/**
 * No print shadows are needed here. Bluetooth comes from Robolectric's own adapter shadow, with
 * devices bonded by pairXp58Printer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BluetoothOrderPrinterTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val order = order("o1", "SO-0001", "草甘膦水剂" to 25.0, "尿素" to 120.0)
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter

    @Before
    fun setUp() {
        // The permission is granted and the adapter turned on, so the only thing missing in the
        // first test is the pairing.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    @Test
    fun withNoPairedPrinterNothingIsSentAndThePrinterSaysWhy() {
        val printer = BluetoothOrderPrinter(app)
        assertTrue(printer.getPairedPrinters().isEmpty())
        // The adapter has no bonded device, so printOrder fails. onMainLooper rethrows that
        // failure, and runCatching turns it into a value.
        val error = runCatching {
            onMainLooper {
                printer.printOrder(order, BluetoothPrinterDevice("XP-58", "00:11:22:33:44:55"), BluetoothReceiptFormat.RECEIPT_58, BluetoothPrintSettings())
            }
        }.exceptionOrNull()
        assertEquals(BluetoothOrderPrinter.NOT_PAIRED, error?.message)
    }

    @Test
    fun aPairedPrinterReceivesTheOrderLinesAsEscPos() {
        // The pipe buffers 1 MiB, so the printer's writes complete without anyone reading the pipe
        // while it prints.
        val sink = pairXp58Printer(adapter)
        val printer = BluetoothOrderPrinter(app)
        val paired = printer.getPairedPrinters().single()
        onMainLooper { printer.printOrder(order, paired, BluetoothReceiptFormat.RECEIPT_58, BluetoothPrintSettings()) }
        // The print has finished, so available() counts every byte written and a single read takes
        // them all.
        val bytes = ByteArray(sink.available()).also { sink.read(it) }
        // ESC @ (0x1B 0x40) is the ESC/POS command that resets the printer; the receipt must start
        // with it.
        assertEquals(listOf<Byte>(0x1B, 0x40), bytes.take(2))
        // The receipt text is decoded as GBK, the encoding the Chinese names must come out in.
        val text = String(bytes, Charset.forName("GBK"))
        assertTrue(text.contains("SO-0001") && text.contains("草甘膦水剂") && text.contains("尿素"))
        assertTrue(text.contains("￥290.00"))
        // No empty field may come out as the literal text null.
        assertFalse(text.contains("null"))
    }
}
