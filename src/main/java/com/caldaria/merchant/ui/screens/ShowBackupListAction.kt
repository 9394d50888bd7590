/*
 * Opens the backup list dialog by handing the scope, loading flag, manager and list state to
 * refreshBackupFiles, then setting the dialog flag to true.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.utils.BackupRestoreManager
import java.io.File
import kotlinx.coroutines.CoroutineScope

private class ShowBackupListAction(
    private val scope: CoroutineScope,
    private val isLoadingBackups: MutableState<Boolean>,
    private val backupManager: BackupRestoreManager,
    private val backupFiles: MutableState<List<File>>,
    private val showBackupListDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        refreshBackupFiles(scope, isLoadingBackups, backupManager, backupFiles)
        // Set right after the refresh call returns; any work it starts in scope may finish after
        // the dialog opens.
        writeShowBackupListDialog(showBackupListDialog, true)
    }
}
