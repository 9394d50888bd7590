package com.caldaria.merchant.data.model

/**
 * 冲突解决策略
 */
sealed class ConflictResolution {
    /**
     * 使用本地版本
     */
    object UseLocal : ConflictResolution()
    
    /**
     * 使用远程版本
     */
    object UseRemote : ConflictResolution()
    
    /**
     * 合并数据
     */
    data class AutoMerge(
        val mergedData: Any,
        val mergeStrategy: String,
    ) : ConflictResolution()
    
    /**
     * 冲突：包含本地与远程的数据、元数据及冲突原因
     */
    data class Conflict(
        val localData: Any,
        val remoteData: Any,
        val localMetadata: SyncMetadata,
        val remoteMetadata: SyncMetadata,
        val conflictReason: String,
    ) : ConflictResolution()
}
