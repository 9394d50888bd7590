/*
 * Runs a backup while updating the Compose state behind a progress view. The step text and
 * progress move through 0.2, 0.5 and 0.9, with short delays between steps. The result of
 * createFullBackup then decides the ending: success sets progress to 1.0 and opens a share
 * chooser, while failure sets the error flag and message.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.BackupRestoreManager
import com.caldaria.merchant.utils.appString

internal suspend fun runBackupFlow(
    manager: BackupRestoreManager,
    context: android.content.Context,
    backupCurrentStep: MutableState<String>,
    backupProgress: MutableState<Float>,
    backupComplete: MutableState<Boolean>,
    backupError: MutableState<Boolean>,
    backupErrorMessage: MutableState<String>
) {
    // These delays only pace the visible steps, so 0.2 and 0.5 are fixed values, not measured
    // work.
    try { backupCurrentStep.value = "正在创建备份..."
        backupProgress.value = 0.2f
        kotlinx.coroutines.delay(300)
        backupCurrentStep.value = "正在导出数据..."
        backupProgress.value = 0.5f
        kotlinx.coroutines.delay(500)
        val result = manager.createFullBackup()
        backupCurrentStep.value = "正在准备分享..."
        backupProgress.value = 0.9f
        kotlinx.coroutines.delay(300)
        // A success result with a null Uri counts as failure, because there is nothing to share.
        if (result.success && result.backupFileUri != null) {
            backupProgress.value = 1.0f
            backupComplete.value = true
            backupCurrentStep.value = "备份创建成功！"
            // The pause keeps the success state visible before the chooser covers it.
            kotlinx.coroutines.delay(500)
            val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND)
            shareIntent.type = "application/zip"
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, result.backupFileUri)
            // The read grant lets the receiving app open the content Uri.
            shareIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(android.content.Intent.createChooser(shareIntent, "分享备份文件"))
        } else { backupError.value = true; backupErrorMessage.value = result.message; backupCurrentStep.value = appString(R.string.stock_backup_fail) }
    } catch (e: Exception) { backupError.value = true; backupErrorMessage.value = e.message ?: appString(R.string.auto_l10n_5f76edc5de7b); backupCurrentStep.value = appString(R.string.auto_l10n_9c1ae72ca151) }
}
