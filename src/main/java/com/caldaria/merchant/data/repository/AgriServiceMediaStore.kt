package com.caldaria.merchant.data.repository

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AgriServiceMediaStore {
    private const val DIRECTORY = "agri_service_media"

    suspend fun importImage(context: Context, source: Uri): String? = withContext(Dispatchers.IO) {
        runCatching {
            val target = newFile(context)
            // A provider that yields no stream makes the whole call return null instead of a URI.
            context.contentResolver.openInputStream(source)?.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            } ?: return@runCatching null
            Uri.fromFile(target).toString()
        }.getOrNull()
    }

    fun newCameraUri(context: Context): Uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", newFile(context))

    fun exists(localUri: String?): Boolean = runCatching {
        // False for null, a string with no path, or a missing file.
        localUri != null && Uri.parse(localUri).path?.let { File(it).exists() } == true
    }.getOrDefault(false)

    fun delete(localUri: String) {
        runCatching { Uri.parse(localUri).path?.let { File(it).delete() } }
    }

    private fun newFile(context: Context): File {
        val dir = File(context.filesDir, DIRECTORY).apply { mkdirs() }
        // The timestamp and a random UUID keep names distinct even within one millisecond.
        return File(dir, "service_${System.currentTimeMillis()}_${UUID.randomUUID()}.jpg")
    }
}
