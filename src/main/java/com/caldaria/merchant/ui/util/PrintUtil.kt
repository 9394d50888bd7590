/*
 * Loads HTML into an off-screen WebView and either sends it to the system print service, draws it
 * into a PDF file, or shares a PDF with other apps. printHtml and printHtmlForHarmony start a
 * print job from whichever comes first, onPageFinished or a timer, and keep the WebView in the
 * shared activePrintWebViews set until a delayed task or the adapter's onFinish destroys it.
 * exportHtmlToPdfFile instead measures the page and draws it slice by slice into a PdfDocument in
 * a cache folder, then resumes its coroutine with that file. copyFileToUri and sharePdfFile take
 * such a file onward to a chosen Uri or to another app.
 */
package com.caldaria.merchant.ui.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.content.FileProvider

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.ceil
import kotlin.math.max

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 系统打印工具类 - 用于处理Android系统打印功能
 * 通过 WebView 加载 HTML，并按 WebView 完成时机拉起系统打印面板。
 */
class PrintUtil(private val activity: Activity) {
    /**
     * Log tag used by every method in this class.
     */
    private val TAG = "PrintUtil"
    /**
     * Looked up from the activity on each access, so no PrintManager is held between calls.
     */
    private val activityPrintManager: PrintManager
        get() = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
    
    /**
     * Shared by all PrintUtil instances, so a WebView stays reachable here even after the
     * PrintUtil that created it is gone.
     */
    companion object {
        /**
         * Holds a strong reference to each WebView while the print pipeline may still read it;
         * entries are removed right before destroy(). The set is synchronized because cleanup can
         * come from posted tasks and adapter callbacks.
         */
        private val activePrintWebViews = Collections.synchronizedSet(mutableSetOf<WebView>())
    }
    
    fun printHtml(
        htmlContent: String,
        jobName: String,
        paperFormat: PrintPaperFormat = PrintPaperFormat.A4,
        onFailure: ((Throwable) -> Unit)? = null
    ) {
        // Blank content never creates a WebView; the caller's onFailure gets an
        // IllegalArgumentException, or a toast is shown when no callback was given.
        if (htmlContent.isBlank()) {
            if (onFailure != null) {
                onFailure(IllegalArgumentException("Empty print content"))
            } else {
                Toast.makeText(activity, appString(R.string.print_failed, appString(R.string.auto_l10n_fc09d3beaa6b)), Toast.LENGTH_LONG).show()
            }
            return
        }

        // WebView must be built and used on the main thread, so the rest of the work runs there
        // whatever thread called printHtml.
        activity.runOnUiThread {
            Log.d(TAG, "使用 GitHub 历史 Android 链路准备系统打印，任务名称: $jobName")
            runCatching { WebView(activity) }.onSuccess { webView ->
                activePrintWebViews.add(webView)
                // Both onPageFinished and the 2.5 s fallback call startAndroidPrint, and
                // onPageFinished can fire more than once; this flag lets only the first call
                // create a print job.
                val printStarted = AtomicBoolean(false)

                fun startAndroidPrint(present: String) {
                    // compareAndSet flips false to true exactly once, so every later caller
                    // returns here without printing twice.
                    if (!printStarted.compareAndSet(false, true)) return
                    Log.d(TAG, "拉起 Android 系统打印面板，来源=$present, task=$jobName")
                    runCatching {
                        // createWebPrintJob catches its own exceptions and reports them through
                        // onFailure or a toast; only a throwable that escapes it reaches the
                        // onFailure branch below.
                        createWebPrintJob(webView, jobName, paperFormat, onFailure)
                    }.onSuccess {
                        // This adapter is not wrapped by releaseOnFinish, so the WebView is
                        // released on a fixed 300 s delay, long enough for the print dialog to
                        // read it.
                        webView.postDelayed({
                            activePrintWebViews.remove(webView)
                            runCatching { webView.destroy() }
                        }, 300_000)
                    }.onFailure { error ->
                        activePrintWebViews.remove(webView)
                        // When starting the job fails, the WebView is released at once because no
                        // print job will use it.
                        runCatching { webView.destroy() }
                        Log.e(TAG, "启动 Android 系统打印失败", error)
                        if (onFailure != null) {
                            onFailure(error)
                        } else {
                            val message = error.message ?: appString(R.string.auto_l10n_fc09d3beaa6b)
                            Toast.makeText(activity, appString(R.string.print_failed, message), Toast.LENGTH_LONG).show()
                        }
                    }
                }

                // The settings are applied before loadDataWithBaseURL so they affect the first
                // load.
                webView.settings.defaultTextEncodingName = "utf-8"
                webView.settings.loadsImagesAutomatically = true
                webView.settings.blockNetworkImage = false
                webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        startAndroidPrint("onPageFinished")
                    }

                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        return false
                    }
                }
                // A null base URL loads the HTML as about:blank, so relative links and image paths
                // in the markup do not resolve to any host.
                webView.loadDataWithBaseURL(null, htmlContent, "text/HTML", "UTF-8", null)
                // Fallback: if onPageFinished never arrives, the print dialog still opens 2.5 s
                // after loading starts.
                Handler(Looper.getMainLooper()).postDelayed({
                    startAndroidPrint("timeout-fallback")
                }, 2500)
            }.onFailure { startError ->
                Log.e(TAG, "创建打印WebView失败", startError)
                if (onFailure != null) {
                    onFailure(startError)
                } else {
                    // With no message on the error, the toast names the WebView as the failing
                    // part.
                    val message = startError.message ?: "WebView"
                    Toast.makeText(activity, appString(R.string.print_failed, message), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Same load-then-print flow as printHtml, but the job is created by createHarmonyPrintJob and
     * errors are shown only as toasts.
     */
    fun printHtmlForHarmony(
        htmlContent: String,
        jobName: String,
        paperFormat: PrintPaperFormat = PrintPaperFormat.A4
    ) {
        // The lambda runs inside startPrintJob once the page is ready, and receives the loaded
        // WebView.
        launchPrintWebView(htmlContent, jobName) { webView ->
            createHarmonyPrintJob(webView, jobName, paperFormat)
        }
    }

    /**
     * Shared loader: validates the HTML, builds and registers a WebView, and calls createJob once
     * when the page finished or the 1.5 s fallback fired.
     */
    private fun launchPrintWebView(
        htmlContent: String,
        jobName: String,
        createJob: (WebView) -> Unit
    ) {
        // Blank content shows a toast and returns before any WebView is created.
        if (htmlContent.isBlank()) {
            Toast.makeText(activity, appString(R.string.print_failed, appString(R.string.auto_l10n_fc09d3beaa6b)), Toast.LENGTH_LONG).show()
            return
        }

        activity.runOnUiThread {
            Log.d(TAG, "准备加载打印HTML，任务名称: $jobName, length=${htmlContent.length}")
            runCatching { WebView(activity) }.onSuccess { webView ->
                activePrintWebViews.add(webView)
                // Guards against a second start, since the delayed onPageFinished task and the
                // fallback timer can both fire.
                val printStarted = AtomicBoolean(false)
                // Main-looper handler for the fallback timer, so startPrintJob runs on the UI
                // thread.
                val handler = Handler(Looper.getMainLooper())

                fun startPrintJob(present: String) {
                    // Only the first caller passes; compareAndSet leaves the flag true for every
                    // later one.
                    if (!printStarted.compareAndSet(false, true)) return
                    Log.d(TAG, "启动系统打印面板，来源=$present, task=$jobName")
                    // Any throwable from createJob is caught here, so a failed job never crashes
                    // the UI thread.
                    val jobResult = runCatching {
                        createJob(webView)
                    }.onFailure { jobError ->
                        Log.e(TAG, "启动打印任务失败", jobError)
                        val message = jobError.message ?: appString(R.string.auto_l10n_fc09d3beaa6b)
                        Toast.makeText(activity, appString(R.string.print_failed, message), Toast.LENGTH_LONG).show()
                    }

                    // When creating the job failed, cleanup is scheduled 60 s later. Otherwise the
                    // print adapter releases the WebView once printing finishes.
                    if (jobResult.isFailure) {
                        webView.postDelayed({
                            activePrintWebViews.remove(webView)
                            runCatching { webView.destroy() }
                        }, 60_000)
                    }
                }

                webView.settings.defaultTextEncodingName = "utf-8"
                webView.settings.loadsImagesAutomatically = true
                webView.settings.blockNetworkImage = false
                webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        // The extra 250 ms after onPageFinished gives the page time to lay out and
                        // draw before the print adapter reads it.
                        view.postDelayed({ startPrintJob("onPageFinished") }, 250)
                    }

                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        return false
                    }
                }

                webView.loadDataWithBaseURL(
                    "https://localhost/",
                    htmlContent,
                    "text/html",
                    "UTF-8",
                    null
                )

                // If the page never reports finished, printing still starts 1.5 s after the load
                // began.
                handler.postDelayed({ startPrintJob("timeout-fallback") }, 1_500)
            }.onFailure { startError ->
                Log.e(TAG, "创建打印WebView失败", startError)
                // As in printHtml, the toast falls back to the word WebView when the error has no
                // message.
                val message = startError.message ?: "WebView"
                Toast.makeText(activity, appString(R.string.print_failed, message), Toast.LENGTH_LONG).show()
            }
        }
    }
    
    /**
     * 使用WebView打印HTML内容并保存为PDF
     * @param htmlContent HTML内容
     * @param jobName 打印任务名称
     */
    fun printHtmlAndSavePdf(htmlContent: String, jobName: String) {
        // The WebView is created directly on the calling thread, so this method must be called on
        // the main thread; it is not added to activePrintWebViews.
        Log.d(TAG, "准备使用WebView打印HTML内容并保存PDF，任务名称: $jobName")
        
        // 创建WebView并加载HTML
        val webView = WebView(activity)
        // Makes sure that repeated onPageFinished calls open the save dialog only once.
        val pageHandled = AtomicBoolean(false)
        
        // 设置WebView的WebViewClient，以便在页面加载完成后进行打印
        webView.webViewClient = object : WebViewClient() {
            // Each later load callback returns at the compareAndSet check, so one page load gives
            // one dialog.
            override fun onPageFinished(view: WebView, url: String) {
                if (!pageHandled.compareAndSet(false, true)) return
                Log.d(TAG, "WebView页面加载完成，开始打印并保存PDF")
                
                // 页面加载完成后，创建打印任务并保存为PDF
                createWebPrintJobAndSavePdf(view, jobName)
            }
            
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return false
            }
        }
        
        // 加载HTML内容
        Log.d(TAG, "开始加载HTML内容到WebView")
        // Loaded with a null base URL, the same way as in printHtml.
        webView.loadDataWithBaseURL(null, htmlContent, "text/HTML", "UTF-8", null)
    }
    
    /**
     * Must be called on the main thread, because the block below builds the WebView and installs
     * main-looper callbacks at once. It resumes with a non-empty PDF file, fails on error or after
     * 30 s, and destroys the WebView in every outcome.
     */
    suspend fun exportHtmlToPdfFile(
        htmlContent: String,
        jobName: String,
        folderName: String = "shared_pdfs",
        paperFormat: PrintPaperFormat = PrintPaperFormat.A4,
        quality: PdfQuality = PdfQuality.HIGH
    ): File = suspendCancellableCoroutine { cont ->
        val targetFile = createTemporaryPdfFile(jobName, folderName)
            ?: throw IllegalStateException("无法创建PDF文件")

        // Lets WebView draw the whole document instead of only the visible area; it has to be
        // called before this WebView is created.
        WebView.enableSlowWholeDocumentDraw()
        val webView = WebView(activity)
        val mainHandler = Handler(Looper.getMainLooper())
        // completed and renderStarted are plain vars, which is sound because every read and write
        // happens on the main looper: in WebView callbacks or in tasks posted to mainHandler.
        var completed = false
        var renderStarted = false

        // Fires 30 s after loading starts if nothing has finished. It destroys the WebView and
        // fails the coroutine; the later completion paths then see completed and do nothing.
        val timeoutRunnable = Runnable {
            if (!completed) {
                completed = true
                webView.destroy()
                if (cont.isActive) {
                    cont.resumeWithException(IllegalStateException("订单PDF生成超时，请稍后重试"))
                }
            }
        }

        // Removes the pending timeout so it cannot fire after success or failure, then stops and
        // destroys the WebView, ignoring errors from either.
        fun cleanup() {
            mainHandler.removeCallbacks(timeoutRunnable)
            runCatching { webView.stopLoading() }
            runCatching { webView.destroy() }
        }

        fun resumeSuccess(file: File) {
            // Setting completed before resuming makes any later success, failure or timeout a
            // no-op, so the continuation is resumed at most once.
            if (completed) return
            completed = true
            if (cont.isActive) {
                cont.resume(file)
            }
            cleanup()
        }

        // Mirrors resumeSuccess: the first outcome wins and cleanup still runs.
        fun resumeFailure(error: Throwable) {
            if (completed) return
            completed = true
            if (cont.isActive) {
                cont.resumeWithException(error)
            }
            cleanup()
        }

        fun captureWebViewAndSavePdf() {
            try {
                // The widths are A4 (794 px) and A5 (559 px) at 96 px per inch; the heights are
                // the matching page lengths, 1123 and 794 px.
                val pageWidth = if (paperFormat == PrintPaperFormat.A5) 559 else 794
                val pageHeight = if (paperFormat == PrintPaperFormat.A5) 794 else 1123
                val widthSpec = View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY)
                // An UNSPECIFIED height lets the WebView measure its full content height at the
                // fixed page width.
                val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                webView.measure(widthSpec, heightSpec)
                // The height is at least one page, so even a short document gives one full page to
                // draw.
                val measuredHeight = maxOf(webView.measuredHeight, pageHeight)
                webView.layout(0, 0, pageWidth, measuredHeight)

                // Output pages are always 595 x 842 points, which is A4; A5 content is scaled up
                // to this width.
                val contentWidthPoints = 595f
                val contentHeightPoints = 842f
                val webScale = contentWidthPoints / pageWidth.toFloat()
                val scaledContentHeight = measuredHeight * webScale
                // Page count comes from the content height scaled to points. Example: A4 with a
                // measured height of 2500 px gives scale 595/794 ≈ 0.749, about 1873 pt, and
                // 1873/842 ≈ 2.22, so 3 pages.
                val pageCount = max(1, ceil(scaledContentHeight.toDouble() / contentHeightPoints).toInt())
                // Renders at quality.dpi instead of screen density; for a dpi of 192 the scale is
                // 2.0, giving 1588 x 2246 px chunks for A4.
                val renderScale = quality.dpi / 96f
                val chunkWidth = (pageWidth * renderScale).toInt()
                val chunkHeight = (pageHeight * renderScale).toInt()
                // Every chunk bitmap is stretched into this full-page rectangle, so the bitmap
                // resolution sets sharpness and not page size.
                val dstRect = Rect(0, 0, contentWidthPoints.toInt(), contentHeightPoints.toInt())
                val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                    isDither = true
                }

                val pdfDocument = PdfDocument()
                try {
                    for (pageIndex in 0 until pageCount) {
                        // One bitmap per page keeps peak memory at a single page rather than the
                        // whole document.
                        val chunk = Bitmap.createBitmap(chunkWidth, chunkHeight, Bitmap.Config.ARGB_8888)
                        val chunkCanvas = Canvas(chunk)
                        chunkCanvas.drawColor(Color.WHITE)
                        chunkCanvas.save()
                        chunkCanvas.scale(renderScale, renderScale)
                        // Shifting up by pageIndex page heights puts that slice of the document at
                        // the bitmap's origin, so page 2 (index 1) starts 1123 px down on A4.
                        chunkCanvas.translate(0f, -(pageIndex * pageHeight.toFloat()))
                        webView.draw(chunkCanvas)
                        chunkCanvas.restore()

                        val pageInfo = PdfDocument.PageInfo.Builder(
                            contentWidthPoints.toInt(),
                            contentHeightPoints.toInt(),
                            pageIndex + 1
                        ).create()
                        val page = pdfDocument.startPage(pageInfo)
                        page.canvas.drawColor(Color.WHITE)
                        page.canvas.drawBitmap(chunk, null, dstRect, paint)
                        pdfDocument.finishPage(page)
                        // Recycled right after drawing so the pixel buffers of earlier pages are
                        // freed before the next one is allocated.
                        chunk.recycle()
                    }

                    FileOutputStream(targetFile).use { output ->
                        pdfDocument.writeTo(output)
                    }
                } finally {
                    // The document is closed in finally, so a failed write still releases it
                    // before the error reaches resumeFailure.
                    pdfDocument.close()
                }

                // A missing or zero-length file is reported as a failure, not returned to the
                // caller.
                if (targetFile.exists() && targetFile.length() > 0) {
                    resumeSuccess(targetFile)
                } else {
                    resumeFailure(IllegalStateException("订单PDF文件为空"))
                }
            } catch (error: Exception) {
                resumeFailure(error)
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // onPageFinished can be called more than once; only the first call schedules the
                // capture.
                if (renderStarted) return
                renderStarted = true
                mainHandler.postDelayed({
                    // The visual state callback fires once the content at that point is ready to
                    // draw, and runs after an extra 800 ms wait so late layout can settle.
                    view.postVisualStateCallback(System.currentTimeMillis(), object : WebView.VisualStateCallback() {
                        override fun onComplete(requestId: Long) {
                            mainHandler.post {
                                // Skips the capture if the timeout or cancellation already
                                // finished this call.
                                if (!completed) {
                                    captureWebViewAndSavePdf()
                                }
                            }
                        }
                    })
                }, 800)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return false
            }
        }

        // Cancellation can arrive on any thread, so cleanup is posted to the main looper where the
        // WebView and the flags are used.
        cont.invokeOnCancellation {
            mainHandler.post {
                if (!completed) {
                    completed = true
                    cleanup()
                }
            }
        }

        // The timeout is armed before loading starts, so a load that never finishes still ends the
        // call.
        mainHandler.postDelayed(timeoutRunnable, 30_000)
        // A white background keeps transparent page areas white in the bitmaps instead of black.
        webView.setBackgroundColor(Color.WHITE)
        webView.settings.loadsImagesAutomatically = true
        webView.settings.blockNetworkImage = false
        // Wide viewport, overview mode and 100% text zoom are turned off or fixed so the layout
        // follows the exact measured width and ignores the user's font scale.
        webView.settings.useWideViewPort = false
        webView.settings.loadWithOverviewMode = false
        webView.settings.defaultTextEncodingName = "utf-8"
        webView.settings.textZoom = 100
        webView.loadDataWithBaseURL(null, htmlContent, "text/HTML", "UTF-8", null)
    }

    /**
     * Copies the whole file into the given content Uri and returns whether a stream was opened.
     */
    fun copyFileToUri(sourceFile: File, destinationUri: Uri): Boolean {
        return try {
            // openOutputStream can return null, and then the block is skipped and copiedBytes is
            // null.
            val copiedBytes = activity.contentResolver.openOutputStream(destinationUri)?.use { output ->
                FileInputStream(sourceFile).use { input ->
                    input.copyTo(output)
                }
            }
            // True whenever a stream was opened, including for an empty source file where 0 bytes
            // are copied.
            copiedBytes != null
        } catch (error: Exception) {
            Log.e(TAG, "复制PDF到目标位置失败", error)
            false
        }
    }
    
    /**
     * 创建WebView打印任务
     * @param webView WebView实例
     * @param jobName 打印任务名称
     */
    private fun createWebPrintJob(
        webView: WebView,
        jobName: String,
        paperFormat: PrintPaperFormat,
        onFailure: ((Throwable) -> Unit)?
    ) {
        // The adapter is not wrapped here, so releasing the WebView is left to the caller's
        // delayed cleanup in printHtml.
        try {
            // 创建WebView打印文档适配器
            val printAdapter = webView.createPrintDocumentAdapter(jobName)
            
            // 创建打印属性
            val printAttributes = PrintAttributes.Builder()
                .setMediaSize(paperFormat.toMediaSize())
                .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(if (paperFormat.templateKind == PrintTemplateKind.STANDARD) PrintAttributes.COLOR_MODE_COLOR else PrintAttributes.COLOR_MODE_MONOCHROME)
                .setDuplexMode(PrintAttributes.DUPLEX_MODE_NONE)
                .build()
            
            // 启动打印
            activityPrintManager.print(jobName, printAdapter, printAttributes)
        } catch (e: ActivityNotFoundException) {
            // ActivityNotFoundException is reported separately from other failures, with its own
            // message resource.
            Log.e(TAG, "打印服务不可用: ${e.message}")
            // The report is posted to the main looper so the callback and toast run on the UI
            // thread whatever thread called this.
            Handler(Looper.getMainLooper()).post {
                if (onFailure != null) {
                    onFailure(e)
                } else {
                    Toast.makeText(activity, appString(R.string.auto_l10n_85e263f6e0c4), Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "打印失败: ${e.message}", e)
            Handler(Looper.getMainLooper()).post {
                if (onFailure != null) {
                    onFailure(e)
                } else {
                    Toast.makeText(activity, appString(R.string.auto_l10n_b2100badf5ff, e.message), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Unlike createWebPrintJob, this lets exceptions propagate to startPrintJob, which shows the
     * toast and schedules cleanup.
     */
    private fun createHarmonyPrintJob(
        webView: WebView,
        jobName: String,
        paperFormat: PrintPaperFormat
    ) {
        // The wrapped adapter destroys the WebView once printing finishes, which is why
        // launchPrintWebView only cleans up on failure.
        val printAdapter = releaseOnFinish(webView.createPrintDocumentAdapter("Harmony_$jobName"), webView)
        val printAttributes = PrintAttributes.Builder()
            .setMediaSize(paperFormat.toMediaSize())
            .setResolution(PrintAttributes.Resolution("harmony", "HarmonyOS", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .setDuplexMode(PrintAttributes.DUPLEX_MODE_NONE)
            .build()
        activityPrintManager.print("Harmony_$jobName", printAdapter, printAttributes)
    }

    /**
     * Forwards every callback to the WebView's own adapter unchanged and adds WebView release
     * after onFinish.
     */
    private fun releaseOnFinish(adapter: PrintDocumentAdapter, webView: WebView): PrintDocumentAdapter =
        object : PrintDocumentAdapter() {
            override fun onStart() = adapter.onStart()

            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes?,
                cancellationSignal: CancellationSignal?,
                callback: PrintDocumentAdapter.LayoutResultCallback?,
                extras: Bundle?
            ) = adapter.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras)

            override fun onWrite(
                pages: Array<out PageRange>?,
                destination: ParcelFileDescriptor?,
                cancellationSignal: CancellationSignal?,
                callback: PrintDocumentAdapter.WriteResultCallback?
            ) = adapter.onWrite(pages, destination, cancellationSignal, callback)

            // onFinish is called once the print framework is done with the adapter, so the WebView
            // can be released only after the inner adapter has finished.
            override fun onFinish() {
                adapter.onFinish()
                activePrintWebViews.remove(webView)
                runCatching { webView.destroy() }
            }
        }
    
    /**
     * 创建WebView打印任务并保存PDF
     * @param webView WebView实例
     * @param jobName 文件名和打印任务名称
     */
    private fun createWebPrintJobAndSavePdf(webView: WebView, jobName: String) {
        // The dialog is posted to the main looper because this runs from a WebView callback and
        // AlertDialog needs the UI thread.
        try {
            // 在UI线程中显示路径选择对话框
            Handler(Looper.getMainLooper()).post {
                try {
                    // If building or showing the dialog throws, the default save folder is used
                    // instead.
                    showSavePathDialog(webView, jobName, activity)
                } catch (e: Exception) {
                    Log.e(TAG, "显示保存对话框时出错", e)
                    // 如果出错，使用默认路径
                    proceedWithPdfCreation(webView, jobName, false, null)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "保存PDF时出错", e)
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(activity, appString(R.string.auto_l10n_3a83440e1b45, e.message), Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * 显示保存路径选择对话框
     */
    private fun showSavePathDialog(webView: WebView, jobName: String, activity: Activity) {
        // The item index passed to the click listener follows this array: 0 is the default folder,
        // 1 is manual choice.
        val options = arrayOf("使用默认路径（下载/送货单）", "手动选择路径")
        
        AlertDialog.Builder(activity)
            .setTitle(appString(R.string.auto_l10n_4d7faebff30a))
            .setItems(options) { _, which ->
                when (which) {
                    0 -> {
                        // 使用默认路径
                        proceedWithPdfCreation(webView, jobName, false, null)
                    }
                    1 -> {
                        // 使用文件选择器
                        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "application/pdf"
                            putExtra(Intent.EXTRA_TITLE, "$jobName.pdf")
                        }
                        try {
                            // Request code 1234 identifies this document request in the activity's
                            // onActivityResult.
                            activity.startActivityForResult(intent, 1234)
                            // 这里我们需要在Activity的onActivityResult中处理结果
                            // 暂时先使用默认路径
                            proceedWithPdfCreation(webView, jobName, true, null)
                        } catch (e: Exception) {
                            Log.e(TAG, "启动文件选择器失败", e)
                            // If no activity can handle the document request, the default folder
                            // is used.
                            proceedWithPdfCreation(webView, jobName, false, null)
                        }
                    }
                }
            }
            .setNegativeButton("取消") { _, _ -> runCatching { webView.destroy() } }
            .setOnCancelListener { runCatching { webView.destroy() } }
            .show()
    }
    
    /**
     * 继续创建PDF
     */
    private fun proceedWithPdfCreation(webView: WebView, jobName: String, isCustomPath: Boolean, customPath: String?) {
        // 创建PDF文件
        val pdfFile = createPdfFile(jobName, isCustomPath, customPath)
        // With no target file, the WebView is destroyed and the user is told, and no print job is
        // started.
        if (pdfFile == null) {
            Log.e(TAG, "无法创建PDF文件")
            Toast.makeText(activity, appString(R.string.auto_l10n_3207c56bf2fb), Toast.LENGTH_SHORT).show()
            runCatching { webView.destroy() }
            return
        }
        
        // Wrapped by releaseOnFinish so the print framework's onFinish destroys the WebView.
        val printAdapter = releaseOnFinish(webView.createPrintDocumentAdapter(jobName), webView)
        
        // This path always uses A4 and sets no color or duplex mode, unlike the paperFormat-based
        // methods.
        val printAttributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        
        activityPrintManager.print("${jobName}_PDF", printAdapter, printAttributes)
        
        // 显示保存成功的提示
        Handler(Looper.getMainLooper()).post {
            // The toast shows the folder part of pdfFile, which is the default folder unless a
            // non-empty custom path was given.
            Toast.makeText(activity, appString(R.string.auto_l10n_bbb5d011a52a, pdfFile.parent), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 创建PDF文件
     */
    private fun createPdfFile(fileName: String, isCustomPath: Boolean, customPath: String?): File? {
        // Stays null if anything below throws, and the caller treats null as failure.
        var pdfFile: File? = null
        try {
            // 确定保存目录
            val saveDir = if (isCustomPath && !customPath.isNullOrEmpty()) {
                File(customPath)
            } else {
                // 使用默认路径：/sdcard/Download/送货单/
                val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                File(downloadDir, "送货单")
            }
            
            // 如果目录不存在，则创建目录
            if (!saveDir.exists()) {
                // The mkdirs result is not checked; the File object is returned whether or not the
                // folder now exists.
                saveDir.mkdirs()
            }
            
            // 文件名含至少3个下划线时视为已包含时间戳，直接使用
            val finalFileName = if (fileName.contains("_") && fileName.count { it == '_' } >= 3) {
                fileName
            } else {
                // 如果文件名中没有时间戳，添加时间戳确保唯一性
                val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                "${fileName}_$timestamp"
            }
            
            // 创建PDF文件
            pdfFile = File(saveDir, "$finalFileName.pdf")
        } catch (e: Exception) {
            Log.e(TAG, "创建PDF文件失败", e)
        }
        
        return pdfFile
    }

    private fun createTemporaryPdfFile(fileName: String, folderName: String): File? = try {
        // Prefers app-specific external cache and falls back to internal cache when external
        // storage is unavailable.
        val cacheRoot = activity.externalCacheDir ?: activity.cacheDir
        val targetDir = File(cacheRoot, folderName)
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
        // Replaces each character that is not allowed in file names with an underscore, so "A/B:1"
        // becomes "A_B_1".
        val safeFileName = fileName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // Only the path is built; the file itself is created when the PDF is written.
        File(targetDir, "${safeFileName}_$timestamp.pdf")
    } catch (e: Exception) {
        Log.e(TAG, "创建临时PDF文件失败", e)
        null
    }

    /**
     * 分享订单PDF文件，支持指定目标应用包名
     * @param pdfFile 需要分享的PDF文件
     * @param shareTitle 分享对话框标题（仅在未指定目标应用时使用）
     * @param targetPackage 目标应用包名
     * @param fallbackToSystemShare 当目标应用不可用时，是否回退为系统分享面板
     * @return 是否成功触发分享
     */
    fun sharePdfFile(
        pdfFile: File,
        shareTitle: String = "分享PDF文件",
        targetPackage: String? = null,
        fallbackToSystemShare: Boolean = false
    ): Boolean {
        // 先尝试发送到指定应用（若提供）
        val directShareStarted = launchPdfShare(pdfFile, shareTitle, targetPackage)
        // A second try through the system chooser happens only when the direct share failed, a
        // non-blank target package was given and fallbackToSystemShare is true.
        if (!directShareStarted && fallbackToSystemShare) {
            if (!targetPackage.isNullOrBlank()) {
                Toast.makeText(activity, appString(R.string.auto_l10n_5004ffa0dfce), Toast.LENGTH_SHORT).show()
                // Passing a null package makes launchPdfShare open the chooser instead of the
                // named app.
                return launchPdfShare(pdfFile, shareTitle, targetPackage = null)
            }
        }
        return directShareStarted
    }

    private fun launchPdfShare(
        pdfFile: File,
        shareTitle: String,
        targetPackage: String?
    ): Boolean {
        return try {
            // Returning false early lets sharePdfFile decide about a fallback without an
            // exception.
            if (!pdfFile.exists()) {
                Log.e(TAG, "PDF文件不存在，无法分享")
                return false
            }

            // The authority packageName plus ".fileprovider" must match a FileProvider declared in
            // the app manifest, or this call throws.
            val fileUri = FileProvider.getUriForFile(
                activity,
                activity.packageName + ".fileprovider",
                pdfFile
            )

            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, fileUri)
                type = "application/pdf"
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                targetPackage?.let { setPackage(it) }
            }

            if (targetPackage != null) {
                // Granting read access to the named package lets it open the content Uri even if
                // it does not honor the intent's grant flag.
                activity.grantUriPermission(
                    targetPackage,
                    fileUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }

            // A blank or null package goes through the chooser with shareTitle; a named package
            // gets the intent directly.
            val intentToLaunch = if (!targetPackage.isNullOrBlank()) {
                shareIntent
            } else {
                Intent.createChooser(shareIntent, shareTitle)
            }

            // NEW_TASK lets the share target start in its own task.
            intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            activity.startActivity(intentToLaunch)
            true
        } catch (e: ActivityNotFoundException) {
            // No handler for the intent is reported only as false, with no toast, so sharePdfFile
            // can fall back to the chooser.
            false
        } catch (e: Exception) {
            Log.e(TAG, "分享PDF文件失败", e)
            // Any other failure is logged and shown to the user before returning false.
            Toast.makeText(activity, appString(R.string.auto_l10n_8fb1beebb2dd, e.message), Toast.LENGTH_SHORT).show()
            false
        }
    }
}
