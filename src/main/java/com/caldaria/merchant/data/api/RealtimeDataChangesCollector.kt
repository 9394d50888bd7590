package com.caldaria.merchant.data.api

import android.util.Log
import kotlinx.coroutines.flow.collectLatest

/**
 * 实时数据变更回调
 */
internal suspend fun ApiSyncService.collectDataChanges() {
    realtimeService.dataChanges.collectLatest { event ->
        Log.d(TAG, "收到实时数据变更: ${event.table} - ${event.eventType}")
        // With no callback set, events are only logged, then dropped.
        dataChangeCallback?.invoke(event)
    }
}
