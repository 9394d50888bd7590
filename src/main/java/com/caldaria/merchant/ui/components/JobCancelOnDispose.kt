/*
 * Cancels the held coroutine job when the Compose effect that returned this result is disposed.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.Job

private class JobCancelOnDispose(
    private val job: Job
) : DisposableEffectResult {
    override fun dispose() {
        job.cancel()
        // 取消内存监控协程后，触发 GC 帮助回收资源
        System.gc()
    }
}
