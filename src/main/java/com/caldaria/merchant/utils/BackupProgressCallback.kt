package com.caldaria.merchant.utils

/**
 * 备份进度回调接口
 */
interface BackupProgressCallback {
    /**
     * 更新备份进度
     * @param stage 当前阶段描述
     * @param current 当前进度
     * @param total 总步骤数
     * @param message 额外信息
     */
    fun onProgress(stage: String, current: Int, total: Int, message: String = "")
    
    /**
     * 阶段完成
     * @param stage 完成的阶段名称
     * @param count 该阶段备份的记录数
     */
    fun onStageComplete(stage: String, count: Int)
}
