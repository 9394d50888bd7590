/*
 * Models one service visit record and derives its photos: displayPhotos prefers the newer photos
 * list over legacy imageUrls, and stagedPhotos labels each displayed photo BEFORE or AFTER.
 */
package com.caldaria.merchant.data.model

/**
 * photoTakenAt and updatedAt default to serviceTime when omitted.
 */
data class AgriServiceRecord(
    val id: String,
    val serviceTime: Long,      // 服务时间
    val type: String,          // 服务类型
    val description: String,    // 服务描述
    val solution: String = "",  // 建议方案
    val feedback: String = "",  // 客户反馈
    val result: String = "继续观察", // 服务结果
    val imageUrls: List<String> = emptyList(), // 照片
    val photos: List<AgriServicePhoto> = emptyList(),
    val photoAddress: String = "",
    val photoTakenAt: Long = serviceTime,
    val productIds: List<String> = emptyList(),
    val productNames: List<String> = emptyList(),
    val nodeType: String = "",
    val operatorName: String = "",
    val severity: String = "",
    val affectedScope: String = "",
    val diagnosis: String = "",
    val diagnosisBasis: String = "",
    val recommendationItems: List<AgriServiceProductUsage> = emptyList(),
    val actualUsageItems: List<AgriServiceProductUsage> = emptyList(),
    val updatedAt: Long = serviceTime,
    val isDeleted: Boolean = false
) {
    // 有新版照片时只取未删除的；否则由旧的 imageUrls 生成照片
    val displayPhotos: List<AgriServicePhoto>
        get() {
            return if (photos.isNotEmpty()) {
                // A non-empty photos list wins even if all entries are deleted, yielding an empty
                // list instead of the imageUrls fallback.
                photos.filter { !it.isDeleted }
            } else {
                // Legacy photos get positional ids like legacy-<id>-0; a photoTakenAt of zero or
                // less falls back to serviceTime.
                imageUrls.mapIndexed { index, url ->
                    AgriServicePhoto(
                        id = "legacy-$id-$index",
                        url = url,
                        capturedAtDevice = photoTakenAt.takeIf { it > 0 } ?: serviceTime,
                        address = photoAddress,
                        addressSource = "LEGACY_SERVICE_ADDRESS"
                    )
                }
            }
        }

    val stagedPhotos: List<AgriServicePhoto>
        get() {
            return displayPhotos.map { photo ->
                when {
                    // The 初次服务 type or DIAGNOSIS node marks every photo BEFORE, overriding
                    // existing stages.
                    type == "初次服务" || nodeType == "DIAGNOSIS" -> photo.copy(stage = "BEFORE")
                    // Otherwise only UNSPECIFIED photos become AFTER.
                    photo.stage == "UNSPECIFIED" -> photo.copy(stage = "AFTER")
                    else -> photo
                }
            }
        }
}
