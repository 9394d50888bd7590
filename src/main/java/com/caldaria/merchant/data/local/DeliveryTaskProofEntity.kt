/*
 * Defines a Room table of image proofs attached to delivery tasks, with each row unique for its
 * scopeKey, taskId and proofId together.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The taskId and position index serves reading one task's proofs in order, and createdAt is
 * indexed for time-ordered or time-filtered queries.
 */
@Entity(
    tableName = "delivery_task_proofs",
    primaryKeys = ["scopeKey", "taskId", "proofId"],
    indices = [
        Index(value = ["taskId", "position"]),
        Index(value = ["createdAt"])
    ]
)
data class DeliveryTaskProofEntity(
    val scopeKey: String,
    val taskId: String,
    val proofId: String,
    val position: Int,
    val type: String,
    val imageUri: String,
    val imageUrl: String?,
    val description: String,
    val uploadedBy: String?,
    val uploadedByName: String?,
    val location: String?,
    val createdAt: Long,
)
