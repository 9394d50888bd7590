/*
 * Starts a backup when invoked: it resets the shared Compose progress states, then launches
 * runBackupFlow in the given scope. runBackupFlow writes to those same states until the backup
 * finishes or fails.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.utils.BackupRestoreManager

import kotlinx.coroutines.launch

internal class BackupStartAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val showBackupProgress: MutableState<Boolean>,
    private val backupProgress: MutableState<Float>,
    private val backupStepIndex: MutableState<Int>,
    private val backupComplete: MutableState<Boolean>,
    private val backupError: MutableState<Boolean>,
    private val manager: BackupRestoreManager,
    private val context: android.content.Context,
    private val backupCurrentStep: MutableState<String>,
    private val backupErrorMessage: MutableState<String>,
) : () -> Unit {
    /**
     * The resets run synchronously before the launch, so the progress view opens at 0 with old
     * completion and error flags cleared before the coroutine writes to them.
     */
    override fun invoke() {
        showBackupProgress.value = true
        backupProgress.value = 0f
        backupStepIndex.value = 0
        backupComplete.value = false
        backupError.value = false
        scope.launch {
            runBackupFlow(manager, context, backupCurrentStep, backupProgress, backupComplete, backupError, backupErrorMessage)
        }
    }
}
