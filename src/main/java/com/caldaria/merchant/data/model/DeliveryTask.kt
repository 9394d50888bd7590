/*
 * Holds one delivery task as an immutable record: driver and customer contacts, status, priority,
 * linked order and batch ids, schedule, timestamps, proofs and item summary. Derived values below
 * are recomputed from these fields on each read, and the companion builds task numbers.
 */
package com.caldaria.merchant.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 配送任务
 */
data class DeliveryTask(
        val id: String = UUID.randomUUID().toString(),
        val taskNumber: String = "", // 任务编号
        val shopId: String,
        val driverId: String? = null,
        val driverName: String? = null,
        val driverPhone: String? = null,
        val customerName: String? = null,
        val customerPhone: String? = null,
        val customerAddress: String? = null,
        val status: TaskStatus = TaskStatus.DRAFT,
        val priority: TaskPriority = TaskPriority.NORMAL,
        val orderIds: List<String> = emptyList(), // 关联的订单ID列表
        val batchIds: List<String> = emptyList(), // 关联的配货单ID列表
        val scheduledDate: String? = null,
        val scheduledTime: String? = null,
        val notes: String = "",
        val createdAt: Long = System.currentTimeMillis(),
        val publishedAt: Long? = null,
        val acceptedAt: Long? = null,
        val completedAt: Long? = null,
        val updatedAt: Long = System.currentTimeMillis(),
        // 配送任务凭证
        val deliveryProofs: List<TaskDeliveryProof> = emptyList(),
        // 配送任务的商品汇总
        val batchItems: List<OrderProductItem> = emptyList()
) {
    companion object {
        /** 生成任务编号 */
        fun generateTaskNumber(): String {
            // The date part is eight digits from the current date in the default locale.
            val datePart = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
            // The suffix is random rather than a counter: a value from 1 to 999, zero-padded so
            // that 7 becomes "007".
            val seq = (1..999).random().toString().padStart(3, '0')
            // The result is "DT" followed by eleven digits.
            return "DT$datePart$seq"
        }
    }

    val orderCount: Int
        get() = orderIds.size

    val batchCount: Int
        get() = batchIds.size

    /**
     * Only DRAFT and PUBLISHED tasks count as editable; every other status returns false.
     */
    val isEditable: Boolean
        get() = status == TaskStatus.DRAFT || status == TaskStatus.PUBLISHED

    /**
     * Only COMPLETED and CANCELLED are final, so every other status, DRAFT included, can be
     * cancelled.
     */
    val isCancellable: Boolean
        get() = status != TaskStatus.COMPLETED && status != TaskStatus.CANCELLED

    val statusText: String
        get() = status.displayName

    val scheduledTimeText: String
        get() =
                when {
                    // A time without a date falls through to the else branch, so scheduledTime
                    // alone still shows "未设置".
                    scheduledDate != null && scheduledTime != null ->
                            "$scheduledDate $scheduledTime"
                    scheduledDate != null -> scheduledDate
                    else -> "未设置"
                }
}
