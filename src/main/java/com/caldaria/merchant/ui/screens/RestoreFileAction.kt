/*
 * Launches restoreFileLauncher with zip, generic binary and wildcard MIME types, so backup files
 * reported under other types stay selectable.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class RestoreFileAction(private val restoreFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri>) :
    () -> Unit {
    override fun invoke() {
        restoreFileLauncher.launch(arrayOf("application/zip", "application/octet-stream", "*/*"))
    }
}
