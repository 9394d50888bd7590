package com.caldaria.merchant.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.caldaria.merchant.utils.AppUpdateManager
import kotlinx.coroutines.launch

/**
 * Checks once for a newer version when first shown and offers it; a forced update cannot be put
 * off. Errors and "already latest" show nothing.
 */
@Composable
fun AutomaticAppUpdatePrompt() {
    val context = LocalContext.current
    val manager = remember { AppUpdateManager(context) }
    val scope = rememberCoroutineScope()
    var versionInfo by remember { mutableStateOf<AppUpdateManager.VersionInfo?>(null) }
    var downloading by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        val result = manager.checkUpdate()
        if (result is AppUpdateManager.UpdateResult.UpdateAvailable) {
            versionInfo = result.versionInfo
        }
    }

    val info = versionInfo ?: return
    AlertDialog(
        onDismissRequest = { if (!info.forceUpdate && !downloading) versionInfo = null },
        title = { Text("发现新版本 ${info.versionName}") },
        text = { Text(info.updateLog) },
        confirmButton = {
            TextButton(
                enabled = !downloading,
                onClick = {
                    downloading = true
                    scope.launch {
                        val done = manager.downloadApk(info) {}
                        downloading = false
                        if (done) manager.installApk(info)
                    }
                }
            ) { Text(if (downloading) "下载中…" else "立即更新") }
        },
        dismissButton = if (info.forceUpdate) null else {
            { TextButton(onClick = { versionInfo = null }) { Text("稍后") } }
        }
    )
}
