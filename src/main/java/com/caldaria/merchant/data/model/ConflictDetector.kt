/*
 * Decides, from two SyncMetadata records, whether local or remote data should win, or whether the
 * pair counts as a conflict. Missing metadata and deletions are settled first, then edits from the
 * same device, then edits less than five seconds apart, and finally which side is newer. Content
 * comparison is a separate null-aware equality check.
 */
package com.caldaria.merchant.data.model

import kotlin.math.abs

/**
 * 冲突检测器
 *
 * 职责：
 * 1. 检测本地和远程数据之间的冲突
 * 2. 确定使用哪个版本
 * 3. 生成冲突解决方案
 */
object ConflictDetector {

    /**
     * 检测本地和远程数据是否存在冲突
     *
     * @param localMetadata 本地版本的元数据
     * @param remoteMetadata 远程版本的元数据
     * @return ConflictResolution 返回冲突解决策略
     */
    fun detectConflict(localMetadata: SyncMetadata?, remoteMetadata: SyncMetadata?): ConflictResolution {
        // 一方为空，直接使用另一方
        if (localMetadata == null) {
            return ConflictResolution.UseRemote
        }
        if (remoteMetadata == null) {
            return ConflictResolution.UseLocal
        }

        // 一方已删除，按修改时间取较新的一方，时间相同时以已删除的一方为准
        if (remoteMetadata.isDeleted) {
            // A tie goes to the deleted remote side, so equal times return UseRemote.
            return if (localMetadata.lastModifiedTime > remoteMetadata.lastModifiedTime) {
                ConflictResolution.UseLocal
            } else {
                ConflictResolution.UseRemote
            }
        }

        if (localMetadata.isDeleted) {
            // In the mirror case, a tie keeps the local deletion.
            return if (remoteMetadata.lastModifiedTime > localMetadata.lastModifiedTime) {
                ConflictResolution.UseRemote
            } else {
                ConflictResolution.UseLocal
            }
        }

        // 同一设备的修改，不视为冲突
        if (localMetadata.isSameDevice(remoteMetadata)) {
            // This check comes after the deletion checks, so a same-device deletion still follows
            // the time rule above.
            return ConflictResolution.UseLocal
        }

        // 时间接近（5秒内），视为可能的冲突
        val timeWindow = 5_000L // 5秒
        val timeDiff = abs(localMetadata.lastModifiedTime - remoteMetadata.lastModifiedTime)
        // For example, times 10_000 and 14_999 differ by 4_999 and give a Conflict, while 15_000
        // differs by exactly 5_000 and falls through.
        if (timeDiff < timeWindow) {
            return ConflictResolution.Conflict(
                localData = Any(),
                remoteData = Any(),
                localMetadata = localMetadata,
                remoteMetadata = remoteMetadata,
                conflictReason = "两个设备几乎同时修改了数据"
            )
        }

        // 选择更新的一方
        return if (remoteMetadata.isNewerThan(localMetadata)) {
            ConflictResolution.UseRemote
        } else {
            ConflictResolution.UseLocal
        }
    }

    /**
     * 检查数据内容是否相同
     *
     * @param local 本地数据
     * @param remote 远程数据
     * @return true 如果内容相同
     */
    fun areContentsEqual(local: Any?, remote: Any?): Boolean {
        // Two nulls count as equal, and a null never equals a non-null value.
        return when {
            local == null && remote == null -> true
            local == null || remote == null -> false
            else -> local == remote
        }
    }
}
