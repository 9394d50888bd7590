package com.caldaria.merchant.ui.screens.delivery.models

/**
 * 操作类型
 */
enum class LogType {
    CREATED,           // 创建
    STATUS_CHANGED,    // 状态变更
    DRIVER_ASSIGNED,   // 分配配送员
    PHOTO_ADDED,       // 添加照片
    NOTE_ADDED,        // 添加备注
    /**
     * generateBatchHistoryLogs never produces GENERAL; only the five types above.
     */
    GENERAL           // 一般操作
}
