/*
 * Holds one Compose-observable refresh flag that only this class can write. Callers flip it
 * through startRefresh and endRefresh, and readers recompose when it changes.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 刷新状态管理类
 * 封装isRefreshing状态的变更逻辑
 */
class RefreshState(initialRefreshing: Boolean = false) {
    var isRefreshing by mutableStateOf(initialRefreshing)
        private set

    /**
     * 开始刷新
     */
    fun startRefresh() {
        isRefreshing = true
    }

    /**
     * 结束刷新
     */
    fun endRefresh() {
        isRefreshing = false
    }
}
