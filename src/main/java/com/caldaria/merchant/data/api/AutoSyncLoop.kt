package com.caldaria.merchant.data.api

import android.util.Log
import kotlinx.coroutines.delay

/**
 * 自动同步循环：每15秒重放本地待同步项并拉取远程数据
 */
internal suspend fun ApiSyncService.autoSyncLoop() {
    Log.d(TAG, "★★★ 自动同步服务已启动，间隔: 15000ms ★★★")

    while (isAutoSyncEnabled) {
        try {
            // The wait comes first, so the first round runs 15 s after start, and clearing the
            // flag takes effect only after a wait.
            delay(15000L)

            if (ApiConfig.isConfigured()) {
                // 重放本地待同步项
                flushPendingProductSyncs()

                Log.d(TAG, "★★★ 自动同步: 已重放本地待同步项，开始拉取云端...")
                val result = pullAllData()
                Log.d(TAG, "★★★ 自动同步拉取结果: success=${result.success}, count=${result.count}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "自动同步异常", e)
        }
    }
}
