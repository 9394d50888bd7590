/*
 * Finds the text of a 2D code in a picked photo or a live camera frame by trying progressively
 * more expensive decode attempts. decode loads a downsampled, EXIF-oriented bitmap on the IO
 * dispatcher and chains the stages with elvis, so the first non-null string wins and later stages
 * never run. Every stage ends in decodeRegionVariants, which feeds plain, upscaled and
 * contrast-boosted copies to a decoder through a ZXing luminance source, or in ML Kit through
 * detect, whose raw values are filtered by PesticideScanParser.preferredContent. Each stage
 * recycles the temporary bitmaps it creates in finally blocks and skips any that is the same
 * object as its input, so the caller's bitmap stays usable. decodeLiveFallback is a synchronous
 * path for camera frames that uses only the region variants.
 */
package com.caldaria.merchant.ui.components.product

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import com.caldaria.merchant.service.PesticideScanParser
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.RGBLuminanceSource

import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Multi-stage QR decode pipeline for pesticide bag labels.
 *
 * Pipeline order:
 *  1. ZXing region variants on the EXIF-oriented bitmap (plain, upscaled, contrast boost)
 *  2. ML Kit on the full bitmap, then on recrops around reported bounding boxes
 *  3. ZXing and ML Kit on 3×3 overlapping tiles
 *  4. ZXing on rotated variants (90/180/270)
 *  5. ZXing on an inverted color pass
 */
object PesticideQrImageDecoder {

    // Smaller regions are upscaled so their long edge reaches this size
    private const val MIN_TILE_EDGE = 1200
    // Cap on the long edge of the decoded input image
    private const val MAX_IMAGE_EDGE = 3600

    // ML Kit scanner config: enableAllPotentialBarcodes + optional zoom suggestions
    internal fun newScanner(zoomOptions: ZoomSuggestionOptions? = null): BarcodeScanner {
        // The scanner accepts QR, Data Matrix, Aztec and PDF417, and enableAllPotentialBarcodes
        // lets it report candidates it could not read, whose bounding boxes the recrop loop in
        // decodeWithMlKit uses.
        val builder = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_QR_CODE,
                Barcode.FORMAT_DATA_MATRIX,
                Barcode.FORMAT_AZTEC,
                Barcode.FORMAT_PDF417,
            )
            .enableAllPotentialBarcodes()
        if (zoomOptions != null) builder.setZoomSuggestionOptions(zoomOptions)
        return BarcodeScanning.getClient(builder.build())
    }

    /**
     * Decodes a picked image Uri. Always runs on IO — never blocks the main thread.
     */
    suspend fun decode(context: Context, uri: Uri): Result<String> = withContext(Dispatchers.IO) {
        // Failures become a failed Result whose message is IMAGE_DECODE_FAILED or QR_NOT_FOUND, or
        // whatever a stage threw.
        runCatching {
            val bitmap = loadOrientedBitmap(context, uri) ?: error("IMAGE_DECODE_FAILED")
            val scanner = newScanner()
            try {
                decodeRegionVariants(bitmap)
                    ?: decodeWithMlKit(scanner, bitmap)
                    ?: decodeTilesWithMlKit(scanner, bitmap)
                    ?: decodeRotated(bitmap)
                    ?: decodeInverted(bitmap)
                    ?: error("QR_NOT_FOUND")
            } finally {
                // Runs whether a stage returned, found nothing or threw, so the scanner and the
                // loaded bitmap are released on every path.
                scanner.close()
                bitmap.recycle()
            }
        }.onFailure { if (it is CancellationException) throw it }
    }

    // A failed ML Kit task resumes with an empty list instead of an error.
    internal suspend fun detect(scanner: BarcodeScanner, image: InputImage): List<Barcode> =
        suspendCoroutine { cont ->
            scanner.process(image)
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener { cont.resume(emptyList()) }
        }

    /** Runs ML Kit on the full bitmap, then on recrops around the reported bounding boxes. */
    internal suspend fun decodeWithMlKit(scanner: BarcodeScanner, bitmap: Bitmap): String? {
        currentCoroutineContext().ensureActive()
        val barcodes = detect(scanner, InputImage.fromBitmap(bitmap, 0))
        val rawValues = barcodes.mapNotNull { it.rawValue }
        // A hit on the full frame returns at once, and no recrops are attempted.
        PesticideScanParser.preferredContent(rawValues)?.let { return it }

        // When full-frame ML Kit reports bounding boxes but unreadable raw values, recrop around
        // each candidate.
        barcodes.take(8).forEach { barcode ->
            val box = barcode.boundingBox ?: return@forEach
            // Each candidate is recropped twice, with 20% and then 40% padding; for a 100×80 box
            // that is 20 px per side (140×120) and then 40 px per side (180×160), and at most 8
            // candidates give 16 recrops.
            listOf(0.2f, 0.4f).forEach pad@{ pad ->
                val padding = (maxOf(box.width(), box.height()) * pad).toInt()
                val crop = Rect(box).apply { inset(-padding, -padding) }
                // Rect.intersect clips the crop to the bitmap in place and returns false when they
                // do not overlap, in which case this padding is skipped.
                if (!crop.intersect(0, 0, bitmap.width, bitmap.height)) return@pad
                val cropped = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height())
                val upscaled = upscaleForCode(cropped)
                val parsed = try {
                    val codes = detect(scanner, InputImage.fromBitmap(upscaled, 0)).mapNotNull { it.rawValue }
                    PesticideScanParser.preferredContent(codes)
                        ?: decodeRegionVariants(upscaled)
                } finally {
                    if (upscaled !== cropped) upscaled.recycle()
                    // createBitmap may hand back the source itself when the crop spans the whole
                    // bitmap, so the input is never recycled here.
                    if (cropped !== bitmap) cropped.recycle()
                }
                if (parsed != null) return parsed
            }
        }
        return null
    }

    /**
     * Synchronous decode for live camera frames.
     * ZXing region variants on the full frame first, then on a crop around the detected
     * bounds (or the centre of the frame). ML Kit is not called here.
     */
    internal fun decodeLiveFallback(bitmap: Bitmap, detectedBounds: Rect? = null): String? {
        decodeBitmapContent(bitmap)?.let { return it }
        val fraction = 0.65f
        val cropW = (bitmap.width * fraction).toInt().coerceAtLeast(1)
        val cropH = (bitmap.height * fraction).toInt().coerceAtLeast(1)
        // A 640×480 frame without bounds yields a centred 416×312 crop at (112, 84, 528, 396);
        // with bounds, the box grows by 30% of its long edge per side, at least 4 px, and falls
        // back to the centre crop if it lies outside the frame.
        val crop = detectedBounds?.let { bounds ->
            Rect(bounds).apply {
                val padding = (maxOf(bounds.width(), bounds.height()) * 0.3f).toInt().coerceAtLeast(4)
                inset(-padding, -padding)
            }.takeIf { it.intersect(0, 0, bitmap.width, bitmap.height) }
        } ?: Rect(
            (bitmap.width - cropW) / 2,
            (bitmap.height - cropH) / 2,
            (bitmap.width + cropW) / 2,
            (bitmap.height + cropH) / 2,
        )
        val cropped = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height())
        return try { decodeBitmapContent(cropped) } finally {
            if (cropped !== bitmap) cropped.recycle()
        }
    }

    /** Loads an image Uri, decodes with inSampleSize, and rotates to portrait per EXIF. */
    private fun loadOrientedBitmap(context: Context, uri: Uri): Bitmap? {
        // Pass 1: read dimensions only — zero memory, just the image header
        val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, boundsOptions) }
        // A non-positive size means the header could not be read or the Uri could not be opened,
        // so the whole decode fails as IMAGE_DECODE_FAILED.
        if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) return null

        // Pass 2: decode at reduced scale so the long edge stays within MAX_IMAGE_EDGE
        var sampleSize = 1
        // Halves until the long edge fits, because inSampleSize works best in powers of two; an
        // 8000×6000 photo gives 8000, 4000, 2000 and settles on 4, decoding about 2000×1500.
        while (maxOf(boundsOptions.outWidth, boundsOptions.outHeight) / sampleSize > MAX_IMAGE_EDGE) sampleSize *= 2
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val raw = context.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, decodeOptions) } ?: return null

        // A third stream is opened because the first two were consumed and closed; any EXIF read
        // error counts as normal orientation.
        val orientation = context.contentResolver.openInputStream(uri)
            ?.use { stream ->
                runCatching {
                    ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL

        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Transpose and transverse are a horizontal mirror followed by a 270° or 90° turn,
            // matching the EXIF definitions of those orientations.
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setScale(-1f, 1f); matrix.postRotate(270f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setScale(-1f, 1f); matrix.postRotate(90f) }
        }
        // Normal and unrecognised orientations leave the matrix untouched, so the decoded bitmap
        // is returned without another copy.
        if (matrix.isIdentity) return raw

        return Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
            .also { if (it !== raw) raw.recycle() }
    }

    /** Splits into 3×3 overlapping tiles and runs ZXing, then ML Kit, on each. */
    private suspend fun decodeTilesWithMlKit(scanner: BarcodeScanner, bitmap: Bitmap): String? {
        // For a 1200×900 bitmap tiles are 400×300 with 72/54 px overlap, so the columns span
        // 0–472, 328–872 and 728–1200 after clamping to the edges.
        val tileW = bitmap.width / 3f
        val tileH = bitmap.height / 3f
        val overlap = 0.18f

        for (row in 0..2) {
            for (col in 0..2) {
                val left = maxOf(((col * tileW) - (tileW * overlap)).toInt(), 0)
                val top = maxOf(((row * tileH) - (tileH * overlap)).toInt(), 0)
                val right = minOf(((col + 1) * tileW + (tileW * overlap)).toInt(), bitmap.width)
                val bottom = minOf(((row + 1) * tileH + (tileH * overlap)).toInt(), bitmap.height)

                // Checked before each of the 9 tiles so a cancelled caller stops between tiles
                // rather than after all of them.
                currentCoroutineContext().ensureActive()
                if (right > left && bottom > top) {
                    val tile = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
                    val upscaled = upscaleForCode(tile)
                    val parsed = try {
                        // decodeWithMlKit can recrop inside the tile, so one tile may trigger
                        // several ML Kit calls.
                        decodeRegionVariants(upscaled)
                            ?: decodeWithMlKit(scanner, upscaled)
                    } finally {
                        if (upscaled !== tile) upscaled.recycle()
                        if (tile !== bitmap) tile.recycle()
                    }
                    if (parsed != null) return parsed
                }
            }
        }
        return null
    }

    private fun decodeRegionVariants(bitmap: Bitmap): String? {
        decodeRegion(bitmap)?.let { return it }
        val upscaled = upscaleForCode(bitmap)
        try {
            if (upscaled !== bitmap) decodeRegion(upscaled)?.let { return it }
            // The contrast pass is skipped for large regions; a 300 px region upscaled to 1200
            // gets it, while a 2000 px region does not.
            if (maxOf(upscaled.width, upscaled.height) > 1600) return null
            val contrasted = increaseContrast(upscaled)
            return try {
                decodeRegion(contrasted)
            } finally {
                contrasted.recycle()
            }
        } finally {
            if (upscaled !== bitmap) upscaled.recycle()
        }
    }

    private fun upscaleForCode(bitmap: Bitmap): Bitmap {
        val longEdge = maxOf(bitmap.width, bitmap.height)
        if (longEdge >= MIN_TILE_EDGE) return bitmap
        // Scales the long edge to 1200 with a cap of 6×; 300×200 becomes 1200×800, while a 150 px
        // region reaches only 900 because 8× is capped.
        val scale = minOf(MIN_TILE_EDGE.toFloat() / longEdge, 6f)
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    }

    private fun increaseContrast(bitmap: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        // Offset keeps mid-grey (127.5) fixed while stretching contrast
        val contrast = 1.65f; val translate = -82.875f
        val matrix = ColorMatrix(floatArrayOf(
            contrast, 0f, 0f, 0f, translate,
            0f, contrast, 0f, 0f, translate,
            0f, 0f, contrast, 0f, translate,
            0f, 0f, 0f, 1f, 0f,
        ))
        Canvas(result).drawBitmap(bitmap, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG).apply { colorFilter = ColorMatrixColorFilter(matrix) })
        return result
    }

    /**
     * Entry point for the live camera path, which shares the same region variants as the
     * picked-image pipeline.
     */
    internal fun decodeBitmapContent(bitmap: Bitmap): String? = decodeRegionVariants(bitmap)

    private fun decodeRegion(bitmap: Bitmap): String? {
        // Holds one int per pixel, so a 3600×2700 bitmap needs about 9.7 million ints, roughly 39
        // MB, for each attempt.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // A new decoder is built for every call, and a null result means no code was read in this
        // region.
        return PesticideDecoderFactory().createDecoder(null).decode(source)?.text
    }

    /**
     * Tries 90/180/270 rotations for labels photographed sideways or upside-down.
     */
    private fun decodeRotated(bitmap: Bitmap): String? {
        val matrix = Matrix()
        for (degrees in intArrayOf(90, 180, 270)) {
            // The matrix is reset each pass, so rotations are 90, 180 and 270 from the original
            // rather than adding up.
            matrix.reset()
            matrix.postRotate(degrees.toFloat())
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            try {
                decodeRegionVariants(rotated)?.let { return it }
            } finally {
                // Each rotated copy is recycled before the next angle is tried, so at most one
                // extra full-size copy exists at a time.
                if (rotated !== bitmap) rotated.recycle()
            }
        }
        return null
    }

    /**
     * Inverted color pass for white-on-black codes.
     */
    private fun decodeInverted(bitmap: Bitmap): String? {
        val inverted = invertColors(bitmap)
        return try {
            decodeRegionVariants(inverted)
        } finally {
            inverted.recycle()
        }
    }

    private fun invertColors(bitmap: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        // Each colour channel becomes 255 minus its value while alpha is kept, so a white-on-black
        // code becomes dark on light.
        val matrix = ColorMatrix(floatArrayOf(
            -1f, 0f, 0f, 0f, 255f,
            0f, -1f, 0f, 0f, 255f,
            0f, 0f, -1f, 0f, 255f,
            0f, 0f, 0f, 1f, 0f,
        ))
        Canvas(result).drawBitmap(bitmap, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG).apply { colorFilter = ColorMatrixColorFilter(matrix) })
        return result
    }
}
