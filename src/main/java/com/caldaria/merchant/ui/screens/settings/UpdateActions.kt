/*
 * Runs the two steps behind the update dialog. checkForUpdate asks AppUpdateManager for a newer
 * version and, when one exists, stores its VersionInfo and opens the dialog. downloadAndInstall
 * streams the download into progress holders owned by the caller and starts installation on
 * success. Both functions launch in the caller's scope and report busy state through a flag the
 * caller displays. Neither reads the other's holders; the caller links them by passing the stored
 * VersionInfo to the download.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.AppUpdateManager
import com.caldaria.merchant.utils.appString
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Asks the server for a newer version: an update opens the dialog, otherwise a toast says why not. */
internal fun checkForUpdate(
    scope: CoroutineScope,
    isChecking: MutableState<Boolean>,
    updateManager: AppUpdateManager,
    context: Context,
    updateVersionInfo: MutableState<AppUpdateManager.VersionInfo?>,
    showUpdateDialog: MutableState<Boolean>,
) {
    // Repeated taps don't start overlapping checks.
    if (isChecking.value) return
    // Set before launching, so a second call that arrives before the coroutine starts is already
    // turned away.
    isChecking.value = true
    scope.launch {
        // Only UpdateAvailable touches the dialog state; the other two results just show a toast.
        when (val result = updateManager.checkUpdate()) {
            is AppUpdateManager.UpdateResult.UpdateAvailable -> {
                updateVersionInfo.value = result.versionInfo
                showUpdateDialog.value = true
            }
            is AppUpdateManager.UpdateResult.AlreadyLatest ->
                Toast.makeText(context, appString(R.string.auto_l10n_db620f176168), Toast.LENGTH_SHORT).show()
            is AppUpdateManager.UpdateResult.Error ->
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
        // Cleared after whichever branch ran, so the check can be started again.
        isChecking.value = false
    }
}

/** Downloads the new version with progress, then hands it to the installer; a failure keeps the dialog open. */
internal fun downloadAndInstall(
    scope: CoroutineScope,
    isDownloading: MutableState<Boolean>,
    downloadProgress: MutableIntState,
    downloadedBytes: MutableLongState,
    totalBytes: MutableLongState,
    downloadSpeed: MutableState<String>,
    updateManager: AppUpdateManager,
    context: Context,
    showUpdateDialog: MutableState<Boolean>,
    versionInfo: AppUpdateManager.VersionInfo,
) {
    // Every progress holder is reset before the coroutine starts, so the dialog never shows
    // figures from an earlier attempt.
    isDownloading.value = true
    downloadProgress.intValue = 0
    downloadedBytes.longValue = 0L
    totalBytes.longValue = 0L
    downloadSpeed.value = ""
    scope.launch {
        // Mutable cells that persist across progress callbacks: lastTime starts at the launch time
        // and lastBytes at 0. The listener receives them together with the progress holders.
        val lastTime = Ref.LongRef().apply { element = System.currentTimeMillis() }
        val lastBytes = Ref.LongRef()
        val success = updateManager.downloadApk(
            versionInfo,
            DownloadProgressListener(lastTime, lastBytes, downloadProgress, downloadedBytes, totalBytes, downloadSpeed),
        )
        // Cleared before either outcome, so a failed download can be retried from the still-open
        // dialog.
        isDownloading.value = false
        if (success) {
            // The dialog closes before the installer starts.
            showUpdateDialog.value = false
            updateManager.installApk(versionInfo)
        } else {
            Toast.makeText(context, appString(R.string.auto_l10n_63bdf8fe859b), Toast.LENGTH_SHORT).show()
        }
    }
}
