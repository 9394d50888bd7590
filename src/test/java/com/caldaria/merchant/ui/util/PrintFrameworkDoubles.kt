package com.caldaria.merchant.ui.util

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.IPrintManager
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.webkit.WebView
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.lang.reflect.Proxy
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowWebView

// Test doubles for the parts of Android's print stack that Robolectric leaves without a body:
// the system print service behind PrintManager, WebView page loading and print adapters, and
// PdfDocument's native pages.

/** A print job as the system print service received it: its name, paper and the page's HTML. */
data class SentPrintJob(val name: String, val attributes: PrintAttributes?, val html: String)

object PrintFrameworkRecord {
    val jobs = mutableListOf<SentPrintJob>()
    internal var lastPage = ""
}

/** An activity whose PrintManager talks to a recording print service. */
class PrintingActivity : Activity() {
    private val printManager by lazy {
        val service = Proxy.newProxyInstance(IPrintManager::class.java.classLoader, arrayOf(IPrintManager::class.java)) { _, method, args ->
            if (method.name == "print") {
                PrintFrameworkRecord.jobs += SentPrintJob(args[0] as String, args[2] as PrintAttributes?, PrintFrameworkRecord.lastPage)
            }
            null
        } as IPrintManager
        PrintManager(this, service, 0, 0)
    }

    override fun getSystemService(name: String): Any? =
        if (name == Context.PRINT_SERVICE) printManager else super.getSystemService(name)
}

/** A WebView that finishes loading at once, draws at once and prints the page it holds. */
@Implements(WebView::class)
class LoadingWebView : ShadowWebView() {
    companion object {
        @JvmStatic
        @Implementation
        protected fun enableSlowWholeDocumentDraw() = Unit
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        // Like a device, a page without a base URL reports itself as about:blank.
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl ?: "about:blank", data, mimeType, encoding, historyUrl)
    }

    @Implementation
    protected fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) {
        Handler(Looper.getMainLooper()).post { callback.onComplete(requestId) }
    }

    @Implementation
    protected fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter {
        PrintFrameworkRecord.lastPage = lastLoadDataWithBaseURL?.data.orEmpty()
        return object : PrintDocumentAdapter() {
            override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) = Unit
            override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor?, cancellationSignal: CancellationSignal?, callback: WriteResultCallback?) = Unit
        }
    }
}

/** PdfDocument with pages on a plain canvas; writeTo writes a PDF header and the page count. */
@Implements(PdfDocument::class)
class CountingPdfDocument {
    private var pages = 0

    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    protected fun nativeFinishPage(document: Long) {
        pages++
    }

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        out.write("%PDF-1.4\n%pages $pages\n%%EOF\n".toByteArray())
    }

    @Implementation
    protected fun nativeClose(document: Long) = Unit

    companion object {
        // The page's canvas frees the native canvas when the page finishes; the canvas that made it
        // is kept, or its cleaner would free the same native canvas again (a crash).
        private val pageCanvases = mutableListOf<Canvas>()

        @JvmStatic
        @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            Canvas().also { pageCanvases += it }.nativeCanvasWrapper
    }
}

/** Pairs a printer "XP-58" (00:11:22:33:44:55) with [adapter]; returns what is written to its serial socket. */
fun pairXp58Printer(adapter: BluetoothAdapter): PipedInputStream {
    val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
    shadowOf(device).setName("XP-58")
    shadowOf(adapter).setBondedDevices(setOf(device))
    val sink = PipedInputStream(1 shl 20)
    val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    shadowOf(socket).setOutputStream(PipedOutputStream(sink))
    return sink
}
