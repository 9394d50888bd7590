/*
 * Encodes a bitmap as PNG when it has alpha and as JPEG otherwise, writing beside the requested
 * file with the extension swapped. mimeType maps a file extension to an image MIME type.
 */
package com.caldaria.merchant.utils

import android.graphics.Bitmap
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

internal object ImageBitmapStorage {

    @Throws(FileNotFoundException::class)
    fun write(bitmap: Bitmap, destination: File, jpegQuality: Int): File {
        val useAlpha = bitmap.hasAlpha()
        // For example, photo.webp with an opaque bitmap becomes photo.jpg in the same folder, so
        // callers must use the returned File.
        val target = File(
            destination.parentFile,
            destination.nameWithoutExtension + if (useAlpha) ".png" else ".jpg"
        )
        val format = if (useAlpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        FileOutputStream(target).use { stream ->
            check(bitmap.compress(format, jpegQuality, stream)) { "Image encoding failed" }
        }
        return target
    }

    fun mimeType(file: File): String = when (file.extension.lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        else -> "image/jpeg"
    }
}
