/*
 * Restores data from the backup at the given Uri, routes progress into the passed Compose states,
 * and ends by setting either the completion flag or the error flag with a message.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.BackupRestoreManager
import com.caldaria.merchant.utils.appString

/**
 * 执行恢复任务
 */
suspend fun runRestoreTask(
    manager: BackupRestoreManager,
    uri: Uri,
    restoreProgress: MutableState<Float>,
    restoreCurrentStep: MutableState<String>,
    restoreStepIndex: MutableState<Int>,
    restoreComplete: MutableState<Boolean>,
    restoreError: MutableState<Boolean>,
    restoreErrorMessage: MutableState<String>
) {
    try {
        val progressCallback = RestoreProgressReporter(
            restoreProgress, restoreCurrentStep, restoreStepIndex
        )
        // Suspends until the manager returns; the reporter lets it push stage updates into the
        // states in the meantime.
        val result = manager.restoreFromBackup(uri, progressCallback)
        if (result.success) {
            // Sets the bar to full, since the reporter's weighted sum may end below 1.
            restoreProgress.value = 1f
            restoreCurrentStep.value = appString(R.string.auto_l10n_2acc84341aec, result.message)
            restoreComplete.value = true
        } else {
            restoreError.value = true
            restoreErrorMessage.value = result.message
            restoreCurrentStep.value = appString(R.string.auto_l10n_76842a034821)
        }
    } catch (e: Exception) {
        restoreError.value = true
        // An exception without a message falls back to the same generic localized text that the
        // backup task uses.
        restoreErrorMessage.value = e.message ?: appString(R.string.auto_l10n_5f76edc5de7b)
        restoreCurrentStep.value = appString(R.string.auto_l10n_02b723ff8c24)
    }
}
