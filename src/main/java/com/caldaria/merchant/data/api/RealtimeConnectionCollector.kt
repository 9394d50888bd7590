package com.caldaria.merchant.data.api

import android.util.Log
import kotlinx.coroutines.flow.collectLatest

/**
 * 连接状态回调
 */
internal suspend fun ApiSyncService.collectConnectionState() {
    // Only Connected, Disconnected and Error are logged; other states are ignored, and nothing
    // here reconnects.
    realtimeService.connectionState.collectLatest { state ->
        when (state) {
            is ConnectionState.Connected -> Log.d(TAG, "实时同步已连接")
            is ConnectionState.Disconnected -> Log.d(TAG, "实时同步已断开")
            is ConnectionState.Error -> Log.e(TAG, "实时同步错误: ${state.message}")
            else -> Unit
        }
    }
}
