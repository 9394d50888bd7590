/*
 * Runs a full backup in a coroutine. On success it offers the resulting zip through a share
 * chooser, and on failure it shows the error message in a dialog. The creating flag is raised
 * before launch and lowered as soon as createFullBackup returns, whichever branch follows.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.BackupRestoreManager
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class StartBackupAction(
    private val scope: CoroutineScope,
    private val isCreatingBackup: MutableState<Boolean>,
    private val backupManager: BackupRestoreManager,
    private val context: Context,
    private val dialogMessage: MutableState<String>,
    private val showDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Raised before launch so the busy state shows before the backup work starts.
        writeCreatingBackup(isCreatingBackup, true)
        scope.launch {
            val result = backupManager.createFullBackup()
            writeCreatingBackup(isCreatingBackup, false)
            // A success result without a URI counts as failure and goes to the dialog branch with
            // result.message.
            if (result.success && result.backupFileUri != null) {
                val shareIntent =
                    Intent(Intent.ACTION_SEND).apply {
                        type = "application/zip"
                        putExtra(Intent.EXTRA_STREAM, result.backupFileUri)
                        // Without this grant the receiving app could not read the content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                context.startActivity(Intent.createChooser(shareIntent, "分享备份文件"))
            } else {
                writeDialogMessage(
                    dialogMessage,
                    appString(R.string.auto_l10n_070f1da57d76, result.message)
                )
                writeShowDialog(showDialog, true)
            }
        }
    }
}
