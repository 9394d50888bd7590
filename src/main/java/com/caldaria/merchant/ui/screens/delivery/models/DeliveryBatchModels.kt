/*
 * Reconstructs a batch's history from its current fields rather than from recorded events. It
 * always adds a creation entry, adds a driver entry when deliveryPerson is set, a status entry
 * unless the status is PENDING, one entry per delivery proof, and a note entry for non-blank
 * remarks. Only proof entries carry real times, read as epoch milliseconds; the others sit at
 * fixed offsets from creationTime. The stable descending sort keeps insertion order for equal
 * timestamps.
 */
package com.caldaria.merchant.ui.screens.delivery.models

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.utils.appString

import java.time.Instant

/**
 * 生成配送批次操作历史记录
 */
fun generateBatchHistoryLogs(batch: DeliveryBatch): List<BatchHistoryLog> {
    // Entries are appended in a fixed order; only the final sort decides display order.
    val logs = mutableListOf<BatchHistoryLog>()

    // 创建记录
    logs.add(
        BatchHistoryLog(
            timestamp = batch.creationTime,
            message = appString(R.string.auto_l10n_a990104d4bfd),
            type = LogType.CREATED,
            details = appString(R.string.auto_l10n_bc162a805e1a)
        )
    )

    // 分配配送员记录 (如果有配送员信息)
    if (batch.deliveryPerson != null) {
        // Example: a batch created at 10:00 gets the driver entry at 11:00, the status entry at
        // 12:00 and the note entry at 13:00, so these derived entries never tie with each other.
        logs.add(
            BatchHistoryLog(
                timestamp = batch.creationTime.plusSeconds(3600), // 假设创建1小时后分配
                message = appString(R.string.auto_l10n_d11050756807),
                type = LogType.DRIVER_ASSIGNED,
                details = appString(R.string.auto_l10n_668f712f45f5, batch.deliveryPerson)
            )
        )
    }

    // 状态变更记录
    if (batch.deliveryStatus != DeliveryStatus.PENDING) {
        logs.add(
            BatchHistoryLog(
                timestamp = batch.creationTime.plusSeconds(7200), // 假设创建2小时后状态变更
                message = appString(R.string.auto_l10n_5772770aeff0),
                type = LogType.STATUS_CHANGED,
                details = appString(R.string.auto_l10n_0030c87d1fe3, batch.deliveryStatus.displayName)
            )
        )
    }

    // 照片添加记录
    batch.deliveryProofs.forEach { proof ->
        logs.add(
            BatchHistoryLog(
                timestamp = Instant.ofEpochMilli(proof.uploadTime),
                message = appString(R.string.auto_l10n_2ed899de0254),
                type = LogType.PHOTO_ADDED,
                details = proof.note
            )
        )
    }

    // 备注变更记录 (如果有备注)
    if (!batch.remarks.isNullOrBlank()) {
        // Null, empty or whitespace-only remarks add no entry.
        logs.add(
            BatchHistoryLog(
                timestamp = batch.creationTime.plusSeconds(10800), // 假设创建3小时后添加备注
                message = appString(R.string.dbc_add_batch_remark),
                type = LogType.NOTE_ADDED,
                details = batch.remarks
            )
        )
    }

    // 按时间倒序排列，最新的在上面
    return logs.sortedByDescending { it.timestamp }
}
