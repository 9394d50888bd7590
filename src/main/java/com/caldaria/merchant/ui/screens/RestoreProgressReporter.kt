/*
 * Turns restore progress callbacks into three Compose states (overall fraction, latest message,
 * step index), while finished stages are only logged.
 */
package com.caldaria.merchant.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.RestoreProgressCallback
import com.caldaria.merchant.utils.appString
import kotlin.ranges.coerceIn

/**
 * 恢复进度回调
 */
class RestoreProgressReporter(
    private val restoreProgress: MutableState<Float>,
    private val restoreCurrentStep: MutableState<String>,
    private val restoreStepIndex: MutableState<Int>
) : RestoreProgressCallback {
    override fun onProgress(stage: String, current: Int, total: Int, message: String) {
        // The stage bases sit further apart than in the backup reporter, so the items within a
        // stage weigh 0.3 instead of 0.2.
        val stageProgress = when (stage) {
            appString(R.string.auto_l10n_809c04fbd9a4) -> 0f
            "商品" -> 0.1f
            "订单" -> 0.4f
            "客户" -> 0.7f
            "完成" -> 0.9f
            else -> 0f
        }
        // Stage "商品" at 3 of 6 gives 0.1 + 0.15 = 0.25, while stage "完成" can reach 1.2, which the
        // clamp below cuts to 1.
        val itemProgress = if (total > 0) (current.toFloat() / total) * 0.3f else 0.3f
        val totalProgress = stageProgress + itemProgress
        restoreProgress.value = totalProgress.coerceIn(0f, 1f)
        restoreCurrentStep.value = message
        // Stage names not listed here map to step index 0.
        restoreStepIndex.value = when (stage) {
            "解压" -> 0
            "商品" -> 1
            "订单" -> 2
            "客户" -> 3
            "完成" -> 4
            else -> 0
        }
    }
    override fun onStageComplete(stage: String, count: Int) {
        Log.d("RestoreProgress", "阶段完成: $stage, 处理数量: $count")
    }
}
