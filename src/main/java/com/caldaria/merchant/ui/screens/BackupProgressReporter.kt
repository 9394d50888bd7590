/*
 * Turns backup progress callbacks into three Compose states (overall fraction, latest message,
 * step index), while finished stages are only logged.
 */
package com.caldaria.merchant.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.BackupProgressCallback
import com.caldaria.merchant.utils.appString
import kotlin.ranges.coerceIn

/**
 * 备份进度回调
 */
class BackupProgressReporter(
    private val backupProgress: MutableState<Float>,
    private val backupCurrentStep: MutableState<String>,
    private val backupStepIndex: MutableState<Int>
) : BackupProgressCallback {
    override fun onProgress(stage: String, current: Int, total: Int, message: String) {
        // Each known stage has a fixed base fraction, and any unknown stage starts at 0.
        val stageProgress = when (stage) {
            appString(R.string.auto_l10n_cc3ce6dfcb66) -> 0f
            "商品" -> 0.1f
            "订单" -> 0.4f
            "客户" -> 0.6f
            "压缩" -> 0.8f
            else -> 0f
        }
        // Items within a stage add up to 0.2: stage "订单" at 5 of 10 gives 0.4 + 0.1 = 0.5, and a
        // total of zero or less counts as the full 0.2.
        val itemProgress = if (total > 0) (current.toFloat() / total) * 0.2f else 0.2f
        val totalProgress = stageProgress + itemProgress
        backupProgress.value = totalProgress.coerceIn(0f, 1f)
        backupCurrentStep.value = message
        // Stage names not listed here fall back to step index 0.
        backupStepIndex.value = when (stage) {
            "准备" -> 0
            "商品" -> 1
            "订单" -> 2
            "客户" -> 3
            "压缩" -> 4
            else -> 0
        }
    }
    override fun onStageComplete(stage: String, count: Int) {
        Log.d("BackupProgress", "阶段完成: $stage, 处理数量: $count")
    }
}
