/*
 * Opens the document picker so the user can choose a backup file to restore.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickRestoreFileAction(
    private val restoreFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        restoreFileLauncher.launch(arrayOf("application/zip", "application/octet-stream", "*/*"))
    }
}
