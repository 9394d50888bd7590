/*
 * Adapts downloadAndInstall into a no-argument function for a button. It captures one VersionInfo,
 * the scope, the manager, the context and every download state holder, and each invoke hands them
 * on unchanged. The states are passed by reference, so whatever downloadAndInstall writes into
 * them is what the screen reads back.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.utils.AppUpdateManager
import kotlinx.coroutines.CoroutineScope

internal class DownloadAndInstallAction(
    private val versionInfo: AppUpdateManager.VersionInfo,
    private val scope: CoroutineScope,
    private val isDownloading: MutableState<Boolean>,
    private val downloadProgress: MutableIntState,
    private val downloadedBytes: MutableLongState,
    private val totalBytes: MutableLongState,
    private val downloadSpeed: MutableState<String>,
    private val updateManager: AppUpdateManager,
    private val context: Context,
    private val showUpdateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // versionInfo is stored first but passed last, matching the parameter order of
        // downloadAndInstall.
        downloadAndInstall(
            scope,
            isDownloading,
            downloadProgress,
            downloadedBytes,
            totalBytes,
            downloadSpeed,
            updateManager,
            context,
            showUpdateDialog,
            versionInfo,
        )
    }
}
