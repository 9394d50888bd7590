package com.caldaria.merchant.utils

/**
 * 备份恢复进度回调接口
 */
interface RestoreProgressCallback {
    /**
     * 更新进度
     * @param stage 当前阶段
     * @param current 当前进度
     * @param total 总数
     * @param message 进度描述
     */
    fun onProgress(stage: String, current: Int, total: Int, message: String)
    
    /**
     * 阶段完成
     * @param stage 阶段名称
     * @param count 该阶段恢复的数量
     */
    fun onStageComplete(stage: String, count: Int)
}
