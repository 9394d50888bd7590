/*
 * Groups case, record, photo and usage entity lists; each defaults to empty, so callers may pass
 * any subset.
 */
package com.caldaria.merchant.data.local

data class AgriServiceEntityGraph(
    val cases: List<AgriServiceCaseEntity> = emptyList(),
    val records: List<AgriServiceRecordEntity> = emptyList(),
    val photos: List<AgriServicePhotoEntity> = emptyList(),
    val usages: List<AgriServiceProductUsageEntity> = emptyList(),
)
