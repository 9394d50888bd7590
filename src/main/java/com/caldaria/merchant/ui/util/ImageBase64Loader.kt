/*
 * Turns a file path, http(s) URL or content URI into a JPEG data URI for embedding, downscaling
 * large images first. It returns an empty string when nothing decodes or anything throws.
 */
package com.caldaria.merchant.ui.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL

internal fun PdfExportHelper.decodeImageAsBase64(imageUrl: String): String {
    try {
        val file = File(imageUrl)
        val bitmap = when {
            // An existing local file is tried first, so a path is never parsed as a URI.
            file.exists() && file.isFile -> BitmapFactory.decodeFile(imageUrl)
            // The "http" prefix also matches https URLs.
            imageUrl.startsWith("http") -> {
                val connection = URL(imageUrl).openConnection()
                connection.getInputStream().use { BitmapFactory.decodeStream(it) }
            }
            else -> {
                val uri = Uri.parse(imageUrl)
                // A null stream leaves bitmap null, which becomes an empty string below.
                context.contentResolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it)
                }
            }
        }
        // Callers treat the empty string as "no image".
        if (bitmap == null) return ""

        // 压缩到最大1600px
        val maxSize = 1600
        val scaled = if (bitmap.width > maxSize || bitmap.height > maxSize) {
            // The longer side is scaled to 1600 with aspect kept, e.g. 3200x2400 gives ratio 0.5
            // and 1600x1200.
            val ratio = maxSize.toFloat() / maxOf(bitmap.width, bitmap.height).toFloat()
            val newWidth = (bitmap.width * ratio).toInt()
            val newHeight = (bitmap.height * ratio).toInt()
            Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
        } else {
            bitmap
        }

        val outputStream = ByteArrayOutputStream()
        // Quality 92 of 100.
        scaled.compress(Bitmap.CompressFormat.JPEG, 92, outputStream)
        // Base64.DEFAULT inserts line breaks into the encoded text.
        val base64 = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
        // The data URI prefix lets HTML use the result directly as an image source.
        return "data:image/jpeg;base64,$base64"
    } catch (e: Exception) {
        // Any exception, including network or decode errors, yields an empty string.
        Log.e("PdfExportHelper", "加载图片失败: $imageUrl", e)
        return ""
    }
}
