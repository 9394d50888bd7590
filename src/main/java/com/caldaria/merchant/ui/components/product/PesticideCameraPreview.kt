/*
 * Shows a live camera preview that scans frames for QR codes and reports decoded content through
 * onCodeDetected at most once per camera effect. A LifecycleCameraController runs image analysis
 * only. Its analyzer runs on one background thread: it throttles frames, turns each upright,
 * detects codes through PesticideQrImageDecoder and picks content with PesticideScanParser. When
 * nothing decodes, a located but unreadable code steers autofocus and a slower fallback decode,
 * while the detector's zoom suggestions adjust zoom. The shared flags disposed and handled stop
 * work after disposal, and all camera changes and callbacks are posted to the main thread.
 */
package com.caldaria.merchant.ui.components.product

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.SystemClock
import android.util.Log
import android.util.Size
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.caldaria.merchant.service.PesticideScanParser
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.runBlocking

@Composable
fun PesticideCameraPreview(
    torchEnabled: Boolean,
    modifier: Modifier = Modifier,
    scanningEnabled: Boolean = true,
    onCodeDetected: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // rememberUpdatedState lets the long-lived analyzer and zoom lambdas read the current callback
    // and flag without restarting the camera effect.
    val latestOnCodeDetected by rememberUpdatedState(onCodeDetected)
    val latestScanningEnabled by rememberUpdatedState(scanningEnabled)

    val controller = remember(context) {
        LifecycleCameraController(context).apply {
            setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
            // Keeping only the latest frame drops stale frames while a slow decode runs, so no
            // backlog builds up.
            imageAnalysisBackpressureStrategy = ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
            setImageAnalysisResolutionSelector(
                ResolutionSelector.Builder()
                    .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(1920, 1080),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                        ),
                    )
                    .build(),
            )
            isPinchToZoomEnabled = true
            isTapToFocusEnabled = true
        }
    }

    DisposableEffect(controller, lifecycleOwner) {
        // One thread runs the analyzer calls in order, so the plain lastFrameAt, lastFallbackAt,
        // lastFocusAt and lastDiagnosticAt vars are read and written from that thread alone.
        val executor = Executors.newSingleThreadExecutor()
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val disposed = AtomicBoolean(false)
        // Set once a code is queued for delivery and cleared only if that delivery is skipped, so
        // later frames stop scanning after a report.
        val handled = AtomicBoolean(false)
        var lastZoomAt = 0L
        val zoomSuggestionOptions = ZoomSuggestionOptions.Builder { suggestedZoom ->
            val zoomState = controller.zoomState.value ?: return@Builder false
            val now = SystemClock.elapsedRealtime()
            // Zoom suggestions are rejected within one second of the last applied zoom. For
            // example, a suggestion at 1500 ms after a zoom at 1000 ms has a gap of 500 ms and is
            // dropped.
            if (
                disposed.get() ||
                handled.get() ||
                !latestScanningEnabled ||
                now - lastZoomAt < 1_000L ||
                suggestedZoom.isInfinite() ||
                suggestedZoom.isNaN()
            ) {
                return@Builder false
            }
            // Clamps to the camera's minimum and the lesser of 3 and its maximum. For example, 5.0
            // with a maximum of 8 becomes 3.0, and with a maximum of 2 it becomes 2.0.
            val target = suggestedZoom.coerceIn(
                zoomState.minZoomRatio,
                minOf(3f, zoomState.maxZoomRatio),
            )
            // Changes under 0.1 are skipped, and returning false reports to the detector that no
            // zoom was applied.
            if (abs(target - zoomState.zoomRatio) < 0.1f) return@Builder false
            // The detector calls back on its worker thread; zoom is set on the main thread.
            mainExecutor.execute { controller.setZoomRatio(target) }
            lastZoomAt = now
            true
        }.setMaxSupportedZoomRatio(3.0f).build()
        val scanner = PesticideQrImageDecoder.newScanner(zoomSuggestionOptions)
        var lastFrameAt = 0L
        var lastFallbackAt = 0L
        var lastFocusAt = 0L
        var lastDiagnosticAt = 0L
        controller.setImageAnalysisAnalyzer(
            executor,
            ImageAnalysis.Analyzer { frame ->
                try {
                    val now = SystemClock.elapsedRealtime()
                    if (disposed.get() || handled.get() || !latestScanningEnabled) return@Analyzer
                    // At most one frame is analysed per 250 ms, which is about four per second.
                    if (now - lastFrameAt < 250L) return@Analyzer
                    lastFrameAt = now

                    val rawBitmap = frame.toBitmap()
                    val rotationDegrees = frame.imageInfo.rotationDegrees
                    // Rotating to upright lets the detector take rotation 0, and it places
                    // bounding boxes in the oriented bitmap's coordinates, which the focus math
                    // below relies on.
                    val oriented = if (rotationDegrees == 0) {
                        rawBitmap
                    } else {
                        val matrix = Matrix().apply {
                            postRotate(rotationDegrees.toFloat())
                        }
                        Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.width, rawBitmap.height, matrix, true)
                    }

                    try {
                        // runBlocking holds the analyzer thread until detection ends, so the frame
                        // and bitmaps stay open until the finally blocks release them.
                        val codes = runBlocking {
                            PesticideQrImageDecoder.detect(
                                scanner,
                                InputImage.fromBitmap(oriented, 0),
                            )
                        }
                        var decoded = PesticideScanParser.preferredContent(
                            codes.mapNotNull { barcode -> barcode.rawValue },
                        )
                        // A code that was located but could not be read is used as focus and fallback target.
                        val targetBox = codes.firstOrNull { barcode -> barcode.rawValue == null }?.boundingBox
                        // A focus request is made at most every 3 seconds, and only when nothing
                        // decoded but an unreadable code was located.
                        if (
                            decoded == null &&
                            targetBox != null &&
                            now - lastFocusAt >= 3_000L
                        ) {
                            lastFocusAt = now
                            // Normalizes the box centre to 0..1 for the 1-by-1 point factory. For
                            // example, a centre x of 540 in a 1080-wide bitmap gives 0.5.
                            val factoryX = targetBox.exactCenterX() / oriented.width
                            val factoryY = targetBox.exactCenterY() / oriented.height
                            mainExecutor.execute {
                                // Rechecked on the main thread because the effect may be disposed
                                // or scanning disabled between posting and running.
                                if (disposed.get() || !latestScanningEnabled) return@execute
                                val point = SurfaceOrientedMeteringPointFactory(1f, 1f).createPoint(factoryX, factoryY)
                                controller.cameraControl?.startFocusAndMetering(
                                    FocusMeteringAction.Builder(point)
                                        .setAutoCancelDuration(2, TimeUnit.SECONDS)
                                        .build(),
                                )
                            }
                        }
                        // The fallback decode runs at most every 800 ms, with targetBox passed
                        // even when it is null.
                        if (decoded == null && now - lastFallbackAt >= 800L) {
                            lastFallbackAt = now
                            decoded = PesticideQrImageDecoder.decodeLiveFallback(
                                oriented,
                                targetBox,
                            )
                        }

                        // Logs at most every 5 seconds, and elapsedMs measures this frame's
                        // processing time from now.
                        if (now - lastDiagnosticAt >= 5_000L) {
                            lastDiagnosticAt = now
                            Log.d(
                                "PesticideLiveScan",
                                "frame=${frame.width}x${frame.height} " +
                                    "rotation=$rotationDegrees " +
                                    "candidates=${codes.size} " +
                                    "elapsedMs=${SystemClock.elapsedRealtime() - now} " +
                                    "decoded=${decoded != null}",
                            )
                        }

                        val code = decoded
                        // compareAndSet lets only the first decoded code be posted, even if a
                        // later frame decodes before the main thread runs.
                        if (code != null && handled.compareAndSet(false, true)) {
                            mainExecutor.execute {
                                if (!disposed.get() && latestScanningEnabled) {
                                    latestOnCodeDetected(code)
                                } else {
                                    // Re-arms scanning when the callback could not run, so a later
                                    // frame can report again.
                                    handled.set(false)
                                }
                            }
                        }
                    } finally {
                        // The identity check keeps the same bitmap from being recycled twice when
                        // no rotation copy was made.
                        if (oriented !== rawBitmap) oriented.recycle()
                        rawBitmap.recycle()
                    }
                } finally {
                    // Closing the frame releases it so CameraX can deliver the next one.
                    frame.close()
                }
            },
        )
        controller.bindToLifecycle(lifecycleOwner)
        // Disposal marks the effect disposed first, so pending main-thread tasks and in-flight
        // frames stop. It then clears the analyzer and unbinds, and it queues scanner.close on the
        // analysis executor so the close runs after any frame still being analysed. shutdown still
        // lets that queued close run.
        onDispose {
            disposed.set(true)
            controller.clearImageAnalysisAnalyzer()
            controller.unbind()
            executor.execute { scanner.close() }
            executor.shutdown()
        }
    }

    // Reapplies the torch whenever the flag or the controller changes.
    LaunchedEffect(controller, torchEnabled) {
        controller.enableTorch(torchEnabled)
    }

    AndroidView(
        factory = {
            PreviewView(it).apply {
                // Attaching the controller gives the view its preview stream and the pinch-to-zoom
                // and tap-to-focus gestures enabled above.
                this.controller = controller
            }
        },
        modifier = modifier,
    )
}
