/*
 * Shares a file through a FileProvider content URI, trying WeChat directly first and falling back
 * to the system chooser. createCacheFile supplies a path in the share folder under the cache
 * directory for files to be shared. shareFile returns true once an activity has been started, and
 * false when the file is missing or no share target could be opened.
 */
package com.caldaria.merchant.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.caldaria.merchant.R
import java.io.File

object FileShareHelper {

    const val XLSX_MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    private const val WECHAT_PACKAGE = "com.tencent.mm"

    fun createCacheFile(context: Context, fileName: String): File {
        val shareDir = File(context.cacheDir, "share")
        // Only the folder is created; the returned File is not written, so the caller must fill it
        // before sharing.
        if (!shareDir.exists()) shareDir.mkdirs()
        return File(shareDir, fileName)
    }

    fun shareFile(
        context: Context,
        file: File,
        mimeType: String,
        title: String,
        preferWeChat: Boolean = true
    ): Boolean {
        if (!file.exists()) {
            Toast.makeText(context, appString(R.string.share_file_missing), Toast.LENGTH_SHORT).show()
            return false
        }

        // This must match the FileProvider authority registered for the app, and its paths must
        // cover the share folder, or getUriForFile throws.
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, file)

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TITLE, file.name)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        if (preferWeChat) {
            // Any failure here, including WeChat not being installed, shows a toast and falls
            // through to the chooser below.
            try {
                context.grantUriPermission(WECHAT_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val directIntent = Intent(shareIntent).setPackage(WECHAT_PACKAGE)
                context.startActivity(directIntent)
                return true
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(context, appString(R.string.auto_l10n_5004ffa0dfce), Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
                Toast.makeText(context, appString(R.string.auto_l10n_5004ffa0dfce), Toast.LENGTH_SHORT).show()
            }
        }

        return try {
            context.startActivity(
                Intent.createChooser(shareIntent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        } catch (e: Exception) {
            Toast.makeText(
                context,
                appString(R.string.share_file_failed, e.message.orEmpty()),
                Toast.LENGTH_LONG
            ).show()
            false
        }
    }
}
