/*
 * Runs a full backup to the given Uri, feeds progress into the passed Compose states, and ends by
 * setting either the completion flag or the error flag with a message.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.BackupRestoreManager
import com.caldaria.merchant.utils.appString

/**
 * 执行备份任务
 */
suspend fun runBackupTask(
    manager: BackupRestoreManager,
    uri: Uri,
    backupProgress: MutableState<Float>,
    backupCurrentStep: MutableState<String>,
    backupStepIndex: MutableState<Int>,
    backupComplete: MutableState<Boolean>,
    backupError: MutableState<Boolean>,
    backupErrorMessage: MutableState<String>
) {
    try {
        val progressCallback = BackupProgressReporter(
            backupProgress, backupCurrentStep, backupStepIndex
        )
        // Suspends until the manager returns; the reporter lets it push stage updates into the
        // states in the meantime.
        val result = manager.createFullBackup(uri, progressCallback)
        if (result.success) {
            // Sets the bar to full, since the reporter's weighted sum may stop short of 1.
            backupProgress.value = 1f
            backupCurrentStep.value = appString(R.string.auto_l10n_5091d199618e, result.message)
            backupComplete.value = true
        } else {
            backupError.value = true
            backupErrorMessage.value = result.message
            backupCurrentStep.value = appString(R.string.stock_backup_fail)
        }
    } catch (e: Exception) {
        backupError.value = true
        // An exception without a message falls back to a generic localized text.
        backupErrorMessage.value = e.message ?: appString(R.string.auto_l10n_5f76edc5de7b)
        backupCurrentStep.value = appString(R.string.auto_l10n_dbe5b99c9487)
    }
}
