package com.caldaria.merchant.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Turns paper-receipt photos upright: the EXIF orientation, a landscape photo turned to portrait
 * (until the user rotates that image by hand) and the rotation the user saved for it. The upright
 * copy is written to the cache; an image that needs no turn is returned as it is.
 */
object ReceiptImageOrientationHelper {
    private const val PREFS_NAME = "receipt_image_orientation"
    private const val MAX_SIDE = 2048

    private val _orientationVersion = MutableStateFlow(0)

    /** Bumped whenever a saved rotation changes, so previews prepare their image again. */
    val orientationVersion: StateFlow<Int> = _orientationVersion.asStateFlow()

    suspend fun prepareReceiptImage(
        context: Context,
        sourceUri: Uri,
        prefix: String,
        ownerId: String? = null
    ): Uri? = withContext(Dispatchers.IO) {
        runCatching {
            val key = sourceUri.toString()
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val exifDegrees = context.contentResolver.openInputStream(sourceUri)?.use { input ->
                ExifInterface(input).rotationDegrees
            } ?: return@runCatching null

            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(sourceUri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
            val landscape = if (exifDegrees % 180 == 0) {
                bounds.outWidth > bounds.outHeight
            } else {
                bounds.outHeight > bounds.outWidth
            }
            val autoDegrees = if (landscape && !prefs.getBoolean("auto_consumed_$key", false)) 90 else 0
            val manualDegrees = prefs.getFloat("manual_$key", 0f).toInt()
            val totalDegrees = ((exifDegrees + autoDegrees + manualDegrees) % 360 + 360) % 360
            if (totalDegrees == 0) return@runCatching sourceUri

            val dir = File(context.cacheDir, "receipt_orientation").apply { mkdirs() }
            val name = listOfNotNull(prefix, ownerId, key.hashCode().toUInt().toString(16), totalDegrees.toString())
                .joinToString("_") + ".jpg"
            val target = File(dir, name)
            if (!target.exists()) {
                var sample = 1
                while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
                val original = context.contentResolver.openInputStream(sourceUri)?.use {
                    BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
                } ?: return@runCatching null
                val matrix = Matrix().apply { postRotate(totalDegrees.toFloat()) }
                val rotated = Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true)
                ImageBitmapStorage.write(rotated, target, jpegQuality = 90)
                if (rotated !== original) original.recycle()
                rotated.recycle()
            }
            Uri.fromFile(target)
        }.getOrNull()
    }

    /**
     * Stores the user's rotation for this image (whole quarter turns) and marks the automatic
     * portrait turn under consumedAutoRotationKey (the image's URI text) as used up, since the
     * rotation the user saw already included it.
     */
    fun saveManualRotation(
        context: Context,
        sourceUri: Uri,
        rotation: Float,
        consumedAutoRotationKey: String
    ) {
        val key = sourceUri.toString()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val quarterTurns = Math.round(rotation / 90f)
        val normalized = ((quarterTurns * 90) % 360 + 360) % 360
        prefs.edit()
            .putFloat("manual_$key", normalized.toFloat())
            .putBoolean("auto_consumed_$consumedAutoRotationKey", true)
            .apply()
        _orientationVersion.value += 1
    }
}
