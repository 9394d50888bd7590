/*
 * Writes a full backup to the chosen Uri, then clears the in-progress flag and opens a dialog
 * whose text depends on the result.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.BackupRestoreManager
import com.caldaria.merchant.utils.appString

private suspend fun createBackupAction(
    backupManager: BackupRestoreManager,
    uri: Uri,
    isCreatingBackup: MutableState<Boolean>,
    dialogMessage: MutableState<String>,
    showDialog: MutableState<Boolean>
) {
    // The flag is cleared only after this suspend call returns; if it throws, isCreatingBackup
    // stays as it was and no dialog opens.
    val result = backupManager.createFullBackup(uri)
    isCreatingBackup.value = false
    // Both branches pass result.message into a formatted resource, set before showDialog so the
    // dialog opens with the text already in place.
    dialogMessage.value = if (result.success) {
        appString(R.string.auto_l10n_9c36223b5204, result.message)
    } else {
        appString(R.string.auto_l10n_3571ca483177, result.message)
    }
    showDialog.value = true
}
