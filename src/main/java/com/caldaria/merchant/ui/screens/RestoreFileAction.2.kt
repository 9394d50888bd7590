/*
 * Restores from a Uri the caller supplies and shows the result in a dialog; with no try block, an
 * exception leaves the flag and dialog unchanged.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.BackupRestoreManager
import com.caldaria.merchant.utils.appString

private suspend fun restoreFileAction(
    backupManager: BackupRestoreManager,
    uri: Uri,
    isRestoringBackup: MutableState<Boolean>,
    dialogMessage: MutableState<String>,
    showDialog: MutableState<Boolean>
) {
    val result = backupManager.restoreFromBackup(uri)
    isRestoringBackup.value = false
    dialogMessage.value = if (result.success) {
        // Success shows the message unformatted, while failure wraps it in the same resource
        // restoreBackupAction uses.
        result.message
    } else {
        appString(R.string.auto_l10n_efcacc48119e, result.message)
    }
    showDialog.value = true
}
