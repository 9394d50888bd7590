/*
 * Restores from a backup file held by the manager by first turning it into a shareable Uri, then
 * reports the outcome in a dialog.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.BackupRestoreManager
import com.caldaria.merchant.utils.appString
import java.io.File

private suspend fun restoreBackupAction(
    backupManager: BackupRestoreManager,
    backupFile: File,
    dialogMessage: MutableState<String>,
    isRestoringBackup: MutableState<Boolean>,
    showDialog: MutableState<Boolean>
) {
    try {
        // 将本地文件作为 URI 恢复
        val uri = backupManager.getShareableBackupUri(backupFile)
        // A null Uri skips the restore entirely and gives its own message.
        if (uri != null) {
            val result = backupManager.restoreFromBackup(uri)
            if (result.success) {
                // A successful restore shows the manager's message as is; a failed result and a
                // thrown exception share one formatted resource.
                dialogMessage.value = result.message
            } else {
                dialogMessage.value = appString(R.string.auto_l10n_efcacc48119e, result.message)
            }
        } else {
            dialogMessage.value = appString(R.string.auto_l10n_863217e35ed5)
        }
    } catch (e: Exception) {
        dialogMessage.value = appString(R.string.auto_l10n_efcacc48119e, e.message)
    } finally {
        isRestoringBackup.value = false
        showDialog.value = true
    }
}
