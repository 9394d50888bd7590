/*
 * Supplies the rows of a lazy list, one per backup file, as a function invoked with the list
 * scope. Each row toggles selection on click and hands its file to the restore, delete and share
 * callbacks. The selected file, its metadata and a loading flag are shared MutableState values,
 * and metadata is fetched in a coroutine launched in the given scope.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.utils.BackupRestoreManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private class BackupListContent(
    private val backupFiles: List<File>,
    private val selectedBackup: MutableState<File?>,
    private val scope: CoroutineScope,
    private val backupMetadata: MutableState<JSONObject?>,
    private val isLoadingMetadata: MutableState<Boolean>,
    private val backupManager: BackupRestoreManager,
    private val onRestore: (File) -> Unit,
    private val onDelete: (File) -> Unit,
    private val onShare: (File) -> Unit
) : LazyListScope.() -> Unit {
    override fun invoke(listScope: LazyListScope) {
        listScope.items(backupFiles.size, null, { null }, { index ->
            val backupFile = backupFiles[index]
            val isSelected = selectedBackup.value == backupFile
            // Clicking toggles the selection; a newly selected backup loads its metadata in the background
            BackupFileItem(backupFile,isSelected,{
                if (isSelected) {
                    selectedBackup.value = null
                    backupMetadata.value = null
                } else {
                    selectedBackup.value = backupFile
                    isLoadingMetadata.value = true
                    scope.launch {
                        val metadata = backupManager.extractBackupMetadata(backupFile)
                        // Selection may have changed while extraction ran, so it is read again,
                        // and metadata for a file that is no longer selected is dropped.
                        val current = selectedBackup.value
                        if (current == backupFile) {
                            backupMetadata.value = metadata
                        }
                        // If another file was selected meanwhile, the flag stays set for that
                        // file's own load: selecting A and then B before A finishes leaves it true
                        // until B's load ends.
                        if (current == backupFile || current == null) {
                            isLoadingMetadata.value = false
                        }
                    }
                }
            }, { onRestore(backupFile) }, { onDelete(backupFile) }, { onShare(backupFile) })
        })
    }
}
