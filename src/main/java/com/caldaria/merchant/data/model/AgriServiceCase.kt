/*
 * Models one agricultural service case for a customer's crop issue, together with its service
 * records. Computed properties fill in blank workflow, effect and completeness statuses, using the
 * plain status value and the records. Records marked deleted are skipped. Photo and record views
 * sort records by serviceTime, so "before" comes from the earliest and "after" from the latest.
 */
package com.caldaria.merchant.data.model

data class AgriServiceCase(
    val id: String,
    val customerId: String,
    val customerName: String,
    val customerPhone: String = "",
    val customerAddress: String = "",
    val fieldName: String = "",
    val cropName: String,
    val cropVariety: String = "",
    val fieldArea: String = "",
    val growthStage: String = "",
    val issueType: String,
    val title: String,
    val status: String = "处理中",
    val workflowStatus: String = "",
    val effectStatus: String = "",
    val completenessStatus: String = "",
    val assigneeName: String = "",
    val nextFollowUpAt: Long? = null,
    val records: List<AgriServiceRecord> = emptyList(),
    val shopId: String? = null,
    val userId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val isDeleted: Boolean = false
) {
    /**
     * A blank workflowStatus falls back to a mapping of status: for example, "已改善" gives "待回访",
     * and any status not listed gives "处理中".
     */
    val resolvedWorkflowStatus: String
        get() = workflowStatus.ifBlank {
            when (status) {
                "已完成" -> "已结案"
                "效果不佳" -> "待回访"
                "已改善" -> "待回访"
                "待回访" -> "待回访"
                else -> "处理中"
            }
        }

    /**
     * Only "已改善" and "效果不佳" map to an assessed effect; every other status, including the default,
     * gives "未评估".
     */
    val resolvedEffectStatus: String
        get() = effectStatus.ifBlank {
            when (status) {
                "已改善" -> "部分改善"
                "效果不佳" -> "无改善"
                else -> "未评估"
            }
        }

    // Derived from the earliest active record when no explicit status is stored
    val resolvedCompletenessStatus: String
        get() = completenessStatus.ifBlank {
            val firstRecord = activeRecords.minByOrNull { it.serviceTime }
            when {
                // The checks run in order, so a case missing both BEFORE photos and a solution
                // reports only the photo gap. With no active records, firstRecord is null and this
                // branch applies.
                firstRecord == null || firstRecord.stagedPhotos.none { it.stage == "BEFORE" } -> "待补照片"
                firstRecord.solution.isBlank() && firstRecord.recommendationItems.isEmpty() -> "待补方案"
                // An execution record is needed only once the resolved workflow is at follow-up or
                // closed; a match on either nodeType or type counts.
                resolvedWorkflowStatus in listOf("待回访", "已结案") &&
                    activeRecords.none { it.nodeType == "EXECUTION" || it.type == "实际执行" } -> "待补执行记录"
                else -> "完整"
            }
        }
    /**
     * Every derived view reads from this filter, so deleted records never affect photos, statuses
     * or the latest time.
     */
    val activeRecords: List<AgriServiceRecord>
        get() = records.filter { !it.isDeleted }

    val beforePhotos: List<AgriServicePhoto>
        get() = activeRecords.sortedBy { it.serviceTime }.flatMap { it.stagedPhotos }.filter { it.stage == "BEFORE" }

    val afterPhotos: List<AgriServicePhoto>
        get() = activeRecords.sortedBy { it.serviceTime }.flatMap { it.stagedPhotos }.filter { it.stage == "AFTER" }

    val beforeImage: String?
        get() = beforePhotos.firstOrNull()?.displayUrl

    /**
     * Takes the last AFTER photo in time order, the opposite end from beforeImage.
     */
    val afterImage: String?
        get() = afterPhotos.lastOrNull()?.displayUrl

    val beforeRecord: AgriServiceRecord?
        get() = activeRecords.sortedBy { it.serviceTime }.firstOrNull { record ->
            record.stagedPhotos.any { it.stage == "BEFORE" }
        }

    val afterRecord: AgriServiceRecord?
        get() = activeRecords.sortedBy { it.serviceTime }.lastOrNull { record ->
            record.stagedPhotos.any { it.stage == "AFTER" }
        }

    /**
     * With no active records, this falls back to createdAt.
     */
    val latestRecordTime: Long
        get() = activeRecords.maxOfOrNull { it.serviceTime } ?: createdAt
}
