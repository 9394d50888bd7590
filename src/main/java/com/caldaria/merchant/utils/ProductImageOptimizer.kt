/*
 * Turns a product photo, given as a content Uri or an http(s) URL, into a 1200×1200 JPEG main
 * image in app storage and returns its FileProvider Uri. Data flows from a sampled ARGB_8888
 * decode of at most about 1600 px per side, to a background colour estimated from border samples,
 * to a flood-filled background mask, to foreground bounds and a padded crop with the background
 * made transparent. The crop is then composited, centred and with a shadow, onto a gradient canvas
 * and saved. If decoding or saving fails, or an exception is thrown, the original is copied
 * through FileUtils instead, so null comes back only when that copy also fails. The object holds
 * no state between calls, and both public entry points run their work on Dispatchers.IO.
 */
package com.caldaria.merchant.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 商品主图针对性优化器。
 *
 * 它不是 AI 抠图，也不调用云端模型，而是结合系统端可控的图像处理，尽量保留真实商品主体，
 * 同时通过背景自适应、主体居中、补色留白和轻质光影，把商品主图处理得更专业。
 */
object ProductImageOptimizer {

    private const val TAG = "ProductImageOptimizer"
    private const val PRODUCT_IMAGES_DIR = "product_images"
    /**
     * Side length in pixels of the square output; the background gradient, the circles and the
     * subject size limits are all derived from it.
     */
    private const val OUTPUT_SIZE = 1200
    /**
     * Target for the decode sample size, for example a 4000×3000 source gets sample size 4 and
     * decodes to 1000×750.
     */
    private const val MAX_BITMAP_SIZE = 1600

    /**
     * originalUri is always the caller's input; optimizedUri is either the processed JPEG or the
     * saved copy of the original; the width and height are those of the sampled bitmap, or 0 when
     * decoding failed.
     */
    data class ProductImageOptimizationResult(
        val originalUri: Uri,
        val optimizedUri: Uri,
        val summary: String,
        val originalWidth: Int,
        val originalHeight: Int
    )

    /**
     * 优化商品主图，并返回优化后（或回退保存的原图）的 Uri。
     */
    suspend fun optimizeProductImage(context: Context, imageUri: Uri): Uri? = withContext(Dispatchers.IO) {
        /**
         * Only the Uri is returned, so callers cannot tell a processed image from a fallback copy
         * of the original.
         */
        createOptimizationPreview(context, imageUri)?.optimizedUri
    }

    /**
     * 生成优化预览结果。
     */
    suspend fun createOptimizationPreview(
        context: Context,
        imageUri: Uri
    ): ProductImageOptimizationResult? = withContext(Dispatchers.IO) {
        // decodeBitmap turns every read or decode error into null rather than throwing.
        val sourceBitmap = decodeBitmap(context, imageUri)
        if (sourceBitmap == null) {
            // Nothing could be decoded, so the original is kept as-is and reported with zero
            // dimensions.
            return@withContext copyOriginalToPermanentStorage(context, imageUri)?.let { originalUri ->
                ProductImageOptimizationResult(
                    originalUri = imageUri,
                    optimizedUri = originalUri,
                    summary = "原图已保存，当前图片暂时无法解码优化。",
                    originalWidth = 0,
                    originalHeight = 0
                )
            }
        }

        try {
            val originalWidth = sourceBitmap.width
            val originalHeight = sourceBitmap.height
            // optimizeBitmapV2 returns a new bitmap and leaves the source to be recycled by the
            // finally block.
            val optimizedBitmap = optimizeBitmapV2(sourceBitmap)
            val optimizedUri = saveBitmapToPermanentStorage(
                context = context,
                bitmap = optimizedBitmap,
                prefix = "product_main_2_0"
            )
            // Once the JPEG is on disk, the optimized pixels are no longer needed.
            optimizedBitmap.recycle()

            // A null Uri means the file was missing or empty after compression, which leads to
            // copying the original instead.
            optimizedUri?.let {
                ProductImageOptimizationResult(
                    originalUri = imageUri,
                    optimizedUri = it,
                    summary = "已保留真实商品主体，自动裁切多余边缘，统一浅色背景并补足留白。",
                    originalWidth = originalWidth,
                    originalHeight = originalHeight
                )
            } ?: copyOriginalToPermanentStorage(context, imageUri)?.let { originalUri ->
                ProductImageOptimizationResult(
                    originalUri = imageUri,
                    optimizedUri = originalUri,
                    summary = "原图已保存，当前图片背景较复杂，暂未做强处理。",
                    originalWidth = originalWidth,
                    originalHeight = originalHeight
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "优化商品图片失败", e)
            // The finally block runs after this catch block, so the source bitmap has not been
            // recycled yet and its dimensions are still readable here.
            val originalFallback = copyOriginalToPermanentStorage(context, imageUri)?.let {
                ProductImageOptimizationResult(
                    originalUri = imageUri,
                    optimizedUri = it,
                    summary = "优化失败，已保留原图。",
                    originalWidth = sourceBitmap.width,
                    originalHeight = sourceBitmap.height
                )
            }
            originalFallback
        } finally {
            // Runs on every path out of the try block, including the catch fallback, so the
            // decoded source bitmap is always released.
            sourceBitmap.recycle()
        }
    }

    /**
     * Decodes in two passes because the first pass consumes its stream: a bounds-only pass to
     * learn the size, then a sampled full decode on a freshly opened stream. If the bounds pass
     * fails, outWidth stays negative and the sample size falls back to 1.
     */
    private fun decodeBitmap(context: Context, uri: Uri): Bitmap? {
        return try {
            // Kotlin's nullable String equals returns false for a null scheme, so Uris without a
            // scheme go to the content resolver.
            if (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)) {
                decodeBitmapFromNetwork(uri.toString())
            } else {
                val bounds = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                context.contentResolver.openInputStream(uri)?.use { input ->
                    BitmapFactory.decodeStream(input, null, bounds)
                }

                val options = BitmapFactory.Options().apply {
                    inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, MAX_BITMAP_SIZE)
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }

                // openInputStream returning null makes the whole decode null.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    val bitmap = BitmapFactory.decodeStream(input, null, options)
                    // inPreferredConfig is only a preference, so any other config is copied into a
                    // mutable ARGB_8888 bitmap and the decoded one is recycled, giving the pixel
                    // code a single format.
                    if (bitmap != null && bitmap.config != Bitmap.Config.ARGB_8888) {
                        bitmap.copy(Bitmap.Config.ARGB_8888, true).also { bitmap.recycle() }
                    } else {
                        bitmap
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "读取商品图片失败: $uri", e)
            null
        }
    }

    /**
     * Uses a 30 s connect timeout and a 60 s read timeout, and follows redirects; it then runs the
     * same bounds-then-sample decode as the content path, but over an in-memory byte array.
     */
    private fun decodeBitmapFromNetwork(imageUrl: String): Bitmap? {
        return try {
            val connection = URL(imageUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 30000
            connection.readTimeout = 60000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", "Mozilla/5.0")
            connection.setRequestProperty("Accept", "image/*,*/*;q=0.8")

            connection.inputStream.use { input ->
                // The body is buffered so it can be read twice: once for the dimensions and once
                // for a sampled decode.
                val bytes = input.readBytes()
                val bounds = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // With inJustDecodeBounds set, this only fills outWidth and outHeight and returns
                // no bitmap.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                val options = BitmapFactory.Options().apply {
                    inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, MAX_BITMAP_SIZE)
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                if (bitmap != null && bitmap.config != Bitmap.Config.ARGB_8888) {
                    bitmap.copy(Bitmap.Config.ARGB_8888, true).also { bitmap.recycle() }
                } else {
                    bitmap
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "读取网络图片失败: $imageUrl", e)
            null
        }
    }

    private fun optimizeBitmap(sourceBitmap: Bitmap): Bitmap {
        val width = sourceBitmap.width
        val height = sourceBitmap.height
        val sourcePixels = IntArray(width * height)
        sourceBitmap.getPixels(sourcePixels, 0, width, 0, 0, width, height)

        val backgroundColor = estimateBackgroundColor(sourcePixels, width, height)
        val backgroundMask = buildBackgroundMask(sourcePixels, width, height, backgroundColor)
        val foregroundBounds = computeForegroundBounds(sourcePixels, backgroundMask, width, height)
        val paddingPx = max(14, max(foregroundBounds.width(), foregroundBounds.height()) / 18)
        val cropLeft = max(0, foregroundBounds.left - paddingPx)
        val cropTop = max(0, foregroundBounds.top - paddingPx)
        val cropRight = min(width, foregroundBounds.right + paddingPx)
        val cropBottom = min(height, foregroundBounds.bottom + paddingPx)
        val cropWidth = max(1, cropRight - cropLeft)
        val cropHeight = max(1, cropBottom - cropTop)
        val croppedBitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888)
        Canvas(croppedBitmap).drawColor(Color.WHITE)

        val croppedPixels = IntArray(cropWidth * cropHeight)
        var croppedIndex = 0
        for (y in cropTop until cropBottom) {
            for (x in cropLeft until cropRight) {
                val sourceIndex = y * width + x
                croppedPixels[croppedIndex++] = if (backgroundMask[sourceIndex]) Color.WHITE else sourcePixels[sourceIndex]
            }
        }

        croppedBitmap.setPixels(croppedPixels, 0, cropWidth, 0, 0, cropWidth, cropHeight)
        return croppedBitmap
    }

    /**
     * Every pixel is read into one array, and the mask and bounds are computed from it. The
     * cropped subject keeps its real pixels while the masked pixels become transparent, and the
     * crop is then scaled onto the decorated square canvas.
     */
    private fun optimizeBitmapV2(sourceBitmap: Bitmap): Bitmap {
        val width = sourceBitmap.width
        val height = sourceBitmap.height
        val sourcePixels = IntArray(width * height)
        sourceBitmap.getPixels(sourcePixels, 0, width, 0, 0, width, height)

        val backgroundColor = estimateBackgroundColor(sourcePixels, width, height)
        val backgroundMask = buildBackgroundMask(sourcePixels, width, height, backgroundColor)
        val foregroundBounds = computeForegroundBounds(sourcePixels, backgroundMask, width, height)
        // Padding is 1/22 of the subject's longer side with a floor of 20 px: a 900×600 subject
        // gets 40 px, and a 300×200 one gets 20 px instead of 13.
        val paddingPx = max(20, max(foregroundBounds.width(), foregroundBounds.height()) / 22)
        // The padded box is clamped to the image edges, and the max(1, ...) on the sizes keeps
        // createBitmap from receiving zero.
        val cropLeft = max(0, foregroundBounds.left - paddingPx)
        val cropTop = max(0, foregroundBounds.top - paddingPx)
        val cropRight = min(width, foregroundBounds.right + paddingPx)
        val cropBottom = min(height, foregroundBounds.bottom + paddingPx)
        val cropWidth = max(1, cropRight - cropLeft)
        val cropHeight = max(1, cropBottom - cropTop)

        val cleanedPixels = IntArray(cropWidth * cropHeight)
        var outputIndex = 0
        for (y in cropTop until cropBottom) {
            for (x in cropLeft until cropRight) {
                val sourceIndex = y * width + x
                // Transparent pixels let the gradient background show through when the crop is
                // drawn onto the result.
                cleanedPixels[outputIndex++] = if (backgroundMask[sourceIndex]) {
                    Color.TRANSPARENT
                } else {
                    sourcePixels[sourceIndex]
                }
            }
        }

        val cleanedBitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888).apply {
            setPixels(cleanedPixels, 0, cropWidth, 0, 0, cropWidth, cropHeight)
        }

        val result = Bitmap.createBitmap(OUTPUT_SIZE, OUTPUT_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        drawProductBackground(canvas)

        // The subject may fill at most 912×936 px of the 1200 px canvas.
        val subjectWidthLimit = (OUTPUT_SIZE * 0.76f).roundToInt()
        val subjectHeightLimit = (OUTPUT_SIZE * 0.78f).roundToInt()
        // Fits the crop inside the limits while keeping its aspect ratio. For a 1000×750 crop the
        // scale is min(0.912, 1.248) = 0.912, giving 912×684 drawn at left 144 and top round(516 ×
        // 0.46) = 237. Enlargement is capped at 1.8×, so a 200×200 crop becomes 360×360 rather
        // than 912×912.
        val scale = min(
            subjectWidthLimit.toFloat() / cleanedBitmap.width,
            subjectHeightLimit.toFloat() / cleanedBitmap.height
        ).coerceAtMost(1.8f)
        val drawWidth = max(1, (cleanedBitmap.width * scale).roundToInt())
        val drawHeight = max(1, (cleanedBitmap.height * scale).roundToInt())
        val left = (OUTPUT_SIZE - drawWidth) / 2
        // 主体略微上移，顶部至少留出 48px。
        val top = ((OUTPUT_SIZE - drawHeight) * 0.46f).roundToInt().coerceAtLeast(48)
        val destinationRect = Rect(left, top, left + drawWidth, top + drawHeight)

        // The shadow is drawn before the subject so that the subject covers its upper part.
        drawSoftShadow(canvas, destinationRect)
        canvas.drawBitmap(
            cleanedBitmap,
            null,
            destinationRect,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        )

        // The scaled copy now lives in result, so the intermediate crop can be freed.
        cleanedBitmap.recycle()
        return result
    }

    /**
     * Paints a vertical three-stop gradient over the full canvas with stops at 0, 0.62 and 1, then
     * adds two translucent accent circles. The first is centred at (216, 144) with radius 384, and
     * the second at (1032, 984) with radius 312, so both run off the canvas edges.
     */
    private fun drawProductBackground(canvas: Canvas) {
        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f,
                0f,
                0f,
                OUTPUT_SIZE.toFloat(),
                intArrayOf(
                    Color.rgb(248, 253, 250),
                    Color.rgb(239, 250, 246),
                    Color.rgb(255, 251, 243)
                ),
                floatArrayOf(0f, 0.62f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(0f, 0f, OUTPUT_SIZE.toFloat(), OUTPUT_SIZE.toFloat(), backgroundPaint)

        // The shader has to be cleared, or the gradient would keep painting instead of the solid
        // circle colours.
        backgroundPaint.shader = null
        backgroundPaint.color = Color.argb(42, 20, 184, 166)
        canvas.drawCircle(OUTPUT_SIZE * 0.18f, OUTPUT_SIZE * 0.12f, OUTPUT_SIZE * 0.32f, backgroundPaint)
        backgroundPaint.color = Color.argb(30, 245, 158, 11)
        canvas.drawCircle(OUTPUT_SIZE * 0.86f, OUTPUT_SIZE * 0.82f, OUTPUT_SIZE * 0.26f, backgroundPaint)
    }

    /**
     * Draws an ellipse 76% as wide as the subject and max(28, 6% of its height) tall, starting 18%
     * of that height above the subject's bottom so that it tucks underneath. For a 912×684 rect
     * ending at 921, that gives a 693×41 oval with its top near 913.6.
     */
    private fun drawSoftShadow(canvas: Canvas, subjectRect: Rect) {
        val shadowWidth = subjectRect.width() * 0.76f
        val shadowHeight = max(28f, subjectRect.height() * 0.06f)
        val centerX = subjectRect.exactCenterX()
        // The top is capped at 1096 px, so a subject reaching the bottom edge still has its shadow
        // starting inside the canvas.
        val shadowTop = min(1096f, subjectRect.bottom - shadowHeight * 0.18f)
        val shadowRect = RectF(
            centerX - shadowWidth / 2f,
            shadowTop,
            centerX + shadowWidth / 2f,
            shadowTop + shadowHeight
        )
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(42, 15, 23, 42)
        }
        canvas.drawOval(shadowRect, shadowPaint)
    }

    /**
     * Writes the image as JPEG at quality 95, which drops alpha; the composited result is opaque
     * anyway because the background fills the whole canvas. getUriForFile throws if the
     * packageName + ".fileprovider" authority or the directory is not configured, and
     * createOptimizationPreview's catch turns that into the original-image fallback.
     */
    @Throws(FileNotFoundException::class)
    private fun saveBitmapToPermanentStorage(context: Context, bitmap: Bitmap, prefix: String): Uri? {
        val directory = getPermanentImageDirectory(context)
        if (!directory.exists()) {
            directory.mkdirs()
        }

        val timestamp = System.currentTimeMillis()
        // The first 8 characters of a random UUID stop two saves in the same millisecond from
        // sharing a file name.
        val randomSuffix = UUID.randomUUID().toString().substring(0, 8)
        val fileName = "${prefix}_${timestamp}_${randomSuffix}.jpg"
        val file = File(directory, fileName)

        FileOutputStream(file).use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)
        }

        // A missing or zero-length file is reported as null, so the caller falls back to the
        // original image.
        return if (file.exists() && file.length() > 0L) {
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } else {
            null
        }
    }

    /**
     * Keeps the untouched original through FileUtils, downloading http(s) sources and copying the
     * rest; any exception becomes null.
     */
    private suspend fun copyOriginalToPermanentStorage(context: Context, imageUri: Uri): Uri? {
        return try {
            if (imageUri.scheme.equals("http", ignoreCase = true) || imageUri.scheme.equals("https", ignoreCase = true)) {
                FileUtils.downloadImageToPermanentStorage(context, imageUri.toString(), "product_original")
            } else {
                FileUtils.saveImageToPermanentStorage(context, imageUri)
            }
        } catch (e: Exception) {
            Log.e(TAG, "回退保存原图失败: $imageUri", e)
            null
        }
    }

    /**
     * Returns the bounding box of the non-background pixels, with exclusive right and bottom
     * edges. It falls back to the whole image when nothing is foreground, or when the box is under
     * 5% of the image area. In a 1000×1000 image, a 200×200 box (40,000 < 50,000) is treated as
     * noise and nothing is cropped.
     */
    private fun computeForegroundBounds(
        pixels: IntArray,
        backgroundMask: BooleanArray,
        width: Int,
        height: Int
    ): Rect {
        var minX = width
        var minY = height
        var maxX = -1
        var maxY = -1

        for (y in 0 until height) {
            val row = y * width
            for (x in 0 until width) {
                val offset = row + x
                if (!backgroundMask[offset]) {
                    minX = min(minX, x)
                    minY = min(minY, y)
                    maxX = max(maxX, x)
                    maxY = max(maxY, y)
                }
            }
        }

        if (maxX < minX || maxY < minY) {
            return Rect(0, 0, width, height)
        }

        val foregroundArea = (maxX - minX) * (maxY - minY)
        if (foregroundArea < width * height / 20) {
            return Rect(0, 0, width, height)
        }

        return Rect(minX, minY, maxX + 1, maxY + 1)
    }

    /**
     * Samples the top and bottom rows and the left and right columns every min(width, height)/28
     * px, which is every 26 px for a 1000×750 image. Each channel is quantised into 24-wide bins,
     * and the three bin indices are packed into one key, so (250, 250, 250) lands in bins 10, 10,
     * 10. The busiest bucket wins, and its average real colour is returned rather than the bucket
     * centre.
     */
    private fun estimateBackgroundColor(pixels: IntArray, width: Int, height: Int): Int {
        val step = max(1, min(width, height) / 28)
        val counts = LinkedHashMap<Int, LongArray>()

        fun addSample(color: Int) {
            val r = Color.red(color)
            val g = Color.green(color)
            val b = Color.blue(color)
            val key = ((r / 24) shl 16) or ((g / 24) shl 8) or (b / 24)
            // Each bucket holds the sample count followed by the red, green and blue sums used for
            // the final average.
            counts.getOrPut(key) { longArrayOf(0L, 0L, 0L, 0L) }.also { bucket ->
                bucket[0] += 1L
                bucket[1] += r.toLong()
                bucket[2] += g.toLong()
                bucket[3] += b.toLong()
            }
        }

        var x = 0
        while (x < width) {
            addSample(pixels[x])
            addSample(pixels[(height - 1) * width + x])
            x += step
        }

        var y = 0
        while (y < height) {
            addSample(pixels[y * width])
            addSample(pixels[y * width + (width - 1)])
            y += step
        }

        // maxByOrNull keeps the first maximum, so the LinkedHashMap insertion order breaks ties in
        // favour of the earlier border samples; white is returned only when nothing was sampled.
        val dominantBucket = counts.maxByOrNull { it.value[0] }?.value ?: return Color.WHITE
        val count = dominantBucket[0].coerceAtLeast(1L)
        return Color.rgb(
            (dominantBucket[1] / count).toInt().coerceIn(0, 255),
            (dominantBucket[2] / count).toInt().coerceIn(0, 255),
            (dominantBucket[3] / count).toInt().coerceIn(0, 255)
        )
    }

    /**
     * Runs a breadth-first flood fill seeded from all four borders. A pixel is background only if
     * it looks like background and is 4-connected to the border through such pixels, so a white
     * patch enclosed by the product stays foreground. A pixel is marked before it is enqueued, so
     * each index is enqueued at most once and a queue the size of the image is enough.
     */
    private fun buildBackgroundMask(
        pixels: IntArray,
        width: Int,
        height: Int,
        backgroundColor: Int
    ): BooleanArray {
        val size = width * height
        val background = BooleanArray(size)
        val visited = BooleanArray(size)
        val queue = IntArray(size)
        var head = 0
        var tail = 0

        fun enqueueIfBackground(index: Int) {
            // The range check guards the seeds, and the marked check is what prevents
            // re-enqueueing.
            if (index !in pixels.indices || background[index]) return
            if (isBackgroundLike(pixels[index], backgroundColor)) {
                background[index] = true
                visited[index] = true
                queue[tail++] = index
            }
        }

        for (x in 0 until width) {
            enqueueIfBackground(x)
            enqueueIfBackground((height - 1) * width + x)
        }

        for (y in 0 until height) {
            enqueueIfBackground(y * width)
            enqueueIfBackground(y * width + (width - 1))
        }

        while (head < tail) {
            val index = queue[head++]
            // The neighbour checks below use x and y so that stepping left or right never wraps
            // onto the adjacent row.
            val x = index % width
            val y = index / width

            if (x > 0) enqueueIfBackground(index - 1)
            if (x < width - 1) enqueueIfBackground(index + 1)
            if (y > 0) enqueueIfBackground(index - width)
            if (y < height - 1) enqueueIfBackground(index + width)
        }

        return background
    }

    /**
     * A pixel with alpha below 18 counts as background outright. Otherwise it is background if it
     * lies within distance 52 of the estimated colour, or is bright and near grey (average ≥ 236,
     * channel spread ≤ 22), or is very bright with a slight tint (average ≥ 245, spread ≤ 42). So
     * (240, 240, 250) against white is at distance 22 and is masked. Near-white is also masked on
     * a dark background, because (250, 246, 240) has an average of 245 and a spread of 10.
     */
    private fun isBackgroundLike(pixel: Int, backgroundColor: Int): Boolean {
        val alpha = Color.alpha(pixel)
        if (alpha < 18) return true

        val distance = colorDistance(pixel, backgroundColor)
        val brightness = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3
        val maxChannel = max(Color.red(pixel), max(Color.green(pixel), Color.blue(pixel)))
        val minChannel = min(Color.red(pixel), min(Color.green(pixel), Color.blue(pixel)))
        val saturation = maxChannel - minChannel

        val nearBackground = distance <= 52
        val brightNeutral = brightness >= 236 && saturation <= 22
        val softMatte = brightness >= 245 && saturation <= 42
        return nearBackground || brightNeutral || softMatte
    }

    /**
     * Euclidean RGB distance, rounded, ignoring alpha, in the range 0 to about 442.
     */
    private fun colorDistance(first: Int, second: Int): Int {
        val dr = Color.red(first) - Color.red(second)
        val dg = Color.green(first) - Color.green(second)
        val db = Color.blue(first) - Color.blue(second)
        return kotlin.math.sqrt((dr * dr + dg * dg + db * db).toDouble()).roundToInt()
    }

    /**
     * Halves both sides until each fits within maxDimension, so the result is always a power of
     * two. Non-positive sizes, such as the -1 left by a failed bounds decode, give 1.
     */
    private fun calculateInSampleSize(width: Int, height: Int, maxDimension: Int): Int {
        if (width <= 0 || height <= 0) return 1

        var sampleSize = 1
        var currentWidth = width
        var currentHeight = height
        while (currentWidth > maxDimension || currentHeight > maxDimension) {
            currentWidth /= 2
            currentHeight /= 2
            sampleSize *= 2
        }
        return sampleSize.coerceAtLeast(1)
    }

    private fun getPermanentImageDirectory(context: Context): File {
        // getExternalFilesDir returns null when shared storage is unavailable, and the image
        // folder then moves to internal filesDir.
        val picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return if (picturesDir != null) {
            File(picturesDir, PRODUCT_IMAGES_DIR)
        } else {
            File(context.filesDir, PRODUCT_IMAGES_DIR)
        }
    }
}
