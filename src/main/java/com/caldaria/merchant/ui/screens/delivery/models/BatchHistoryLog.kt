package com.caldaria.merchant.ui.screens.delivery.models

import java.time.Instant

/**
 * 配送批次操作历史记录
 */
data class BatchHistoryLog(
    val timestamp: Instant,
    val message: String,
    val type: LogType,
    val details: String? = null
)
