/*
 * Checks the backend for a newer build, downloads its APK and opens the system installer on it.
 * checkUpdate reads the latest-version JSON and reports UpdateAvailable only when its versionCode
 * is above the installed one and a download URL is given. downloadApk streams that URL into a
 * ".part" file under cache/updates, sends progress to the main thread and renames the file once it
 * is complete. installApk finds the file through the same apkFile path, so it does nothing until
 * downloadApk has returned true for that version.
 */
package com.caldaria.merchant.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import com.caldaria.merchant.data.api.ApiConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Asks the backend for the latest app version, downloads its APK into the app's cache and hands
 * it to the system installer.
 */
class AppUpdateManager(private val context: Context) {

    data class VersionInfo(
        val versionCode: Long,
        val versionName: String,
        val downloadUrl: String,
        val updateLog: String,
        val forceUpdate: Boolean
    )

    sealed class UpdateResult {
        data class UpdateAvailable(val versionInfo: VersionInfo) : UpdateResult()
        object AlreadyLatest : UpdateResult()
        data class Error(val message: String) : UpdateResult()
    }

    /** progress is a percent (0..100); totalBytes is 0 while the size is unknown. */
    data class DownloadProgressInfo(
        val progress: Int,
        val downloadedBytes: Long,
        val totalBytes: Long
    )

    fun getCurrentVersionName(): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: ""

    /**
     * Uses longVersionCode on API 28 and later and the int versionCode before that; any lookup
     * failure gives 0.
     */
    private fun currentVersionCode(): Long =
        runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        }.getOrDefault(0L)

    suspend fun checkUpdate(): UpdateResult = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://api.merchant.example/api/app/latest-version?platform=android")
                .get()
                .build()
            ApiConfig.httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // Takes the body's "error" field if there is one; a blank or non-JSON body
                    // falls back to the fixed message that carries the HTTP status, for example
                    // 503.
                    val error = runCatching { JSONObject(body).optString("error") }.getOrNull()
                    return@withContext UpdateResult.Error(error?.takeIf { it.isNotBlank() } ?: "检查更新失败（${response.code}）")
                }
                // A body that is not JSON throws here and becomes an Error in the catch below; a
                // missing versionCode reads as 0, which is never above the installed code.
                val json = JSONObject(body)
                val info = VersionInfo(
                    versionCode = json.optLong("versionCode"),
                    versionName = json.optString("versionName"),
                    downloadUrl = json.optString("downloadUrl"),
                    updateLog = json.optString("updateLog"),
                    forceUpdate = json.optBoolean("forceUpdate", false)
                )
                // For example, server 42 and installed 41 gives UpdateAvailable, while 41 against
                // 41 gives AlreadyLatest.
                if (info.versionCode > currentVersionCode() && info.downloadUrl.isNotBlank()) {
                    UpdateResult.UpdateAvailable(info)
                } else {
                    UpdateResult.AlreadyLatest
                }
            }
        } catch (e: Exception) {
            UpdateResult.Error("检查更新失败：${e.message.orEmpty()}")
        }
    }

    /**
     * The name is keyed by versionCode and the folder is created on demand; downloadApk and
     * installApk both call this, so they agree on one path.
     */
    private fun apkFile(versionInfo: VersionInfo): File =
        File(File(context.cacheDir, "updates").apply { mkdirs() }, "update_${versionInfo.versionCode}.apk")

    /** Returns true when the whole file arrived. */
    suspend fun downloadApk(
        versionInfo: VersionInfo,
        onProgress: (DownloadProgressInfo) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        val target = apkFile(versionInfo)
        // Writing to a side file keeps a half-finished download from appearing under the name that
        // installApk checks.
        val partial = File(target.path + ".part")
        // Any exception along the way turns into false, and on false the partial file is deleted.
        runCatching {
            val request = Request.Builder().url(ApiConfig.getImageUrl(versionInfo.downloadUrl)).get().build()
            ApiConfig.httpClient.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) return@runCatching false
                // contentLength is -1 when the server sends no size, so total becomes 0 and marks
                // the size as unknown.
                val total = body.contentLength().coerceAtLeast(0L)
                var downloaded = 0L
                var lastPercent = -1
                body.byteStream().use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // For example, 655,360 of 2,000,000 bytes gives 32; with an unknown
                            // size this stays 0 until the final report.
                            val percent = if (total > 0) (downloaded * 100 / total).toInt() else 0
                            // Reports only when the percent changes, so a known size causes at
                            // most 101 switches to the main thread.
                            if (percent != lastPercent) {
                                lastPercent = percent
                                withContext(Dispatchers.Main) { onProgress(DownloadProgressInfo(percent, downloaded, total)) }
                            }
                        }
                    }
                }
                // A stream that ends before the announced length counts as a failed download.
                if (total > 0 && downloaded != total) return@runCatching false
                // The old file is removed first because File.renameTo does not reliably replace an
                // existing file.
                target.delete()
                partial.renameTo(target).also { renamed ->
                    if (renamed) {
                        // The final report sets total to the downloaded count, so even an unknown
                        // size ends at 100%.
                        withContext(Dispatchers.Main) { onProgress(DownloadProgressInfo(100, downloaded, downloaded)) }
                    }
                }
            }
        }.getOrDefault(false).also { if (!it) partial.delete() }
    }

    fun installApk(versionInfo: VersionInfo) {
        val file = apkFile(versionInfo)
        if (!file.exists()) return
        // getUriForFile needs a FileProvider declared under this exact authority that covers the
        // cache "updates" folder.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, and NEW_TASK is needed
            // because this context may not be an activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
