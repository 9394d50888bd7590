/*
 * Shares a backup file through the system chooser as a zip attachment, or shows a toast when the
 * manager returns no Uri.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.BackupRestoreManager
import com.caldaria.merchant.utils.appString
import java.io.File

private suspend fun shareBackupAction(backupManager: BackupRestoreManager, backupFile: File, context: Context) {
    val uri = backupManager.getShareableBackupUri(backupFile)
    if (uri != null) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the app picked in the chooser read the Uri carried in EXTRA_STREAM.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser title is a literal string, not a string resource.
        context.startActivity(Intent.createChooser(shareIntent, "分享备份文件"))
    } else {
        Toast.makeText(context, appString(R.string.auto_l10n_621832e6f764), Toast.LENGTH_SHORT).show()
    }
}
