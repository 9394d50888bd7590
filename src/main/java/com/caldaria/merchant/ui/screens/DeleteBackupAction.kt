/*
 * Deletes one backup file through the manager and reports the outcome with a short toast.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.BackupRestoreManager
import com.caldaria.merchant.utils.appString
import java.io.File
import kotlinx.coroutines.CoroutineScope

private suspend fun deleteBackupAction(
    backupManager: BackupRestoreManager,
    backupFile: File,
    context: Context,
    scope: CoroutineScope,
    isLoadingBackups: MutableState<Boolean>,
    backupFiles: MutableState<List<File>>
) {
    val success = backupManager.deleteBackup(backupFile)
    if (success) {
        // Only a successful delete refreshes the list, using the caller's scope and loading flag;
        // on failure backupFiles is left untouched and just the error toast is shown.
        refreshBackupFiles(scope, isLoadingBackups, backupManager, backupFiles)
        // The refresh call is made before the toast, so the toast is shown without waiting for
        // refreshBackupFiles to return its list.
        Toast.makeText(context, appString(R.string.auto_l10n_fb3a710bf759), Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, appString(R.string.auto_l10n_86c8fcab4c68), Toast.LENGTH_SHORT).show()
    }
}
