/*
 * Room row for one agricultural service record. The key is scope, case and record id together, so
 * one recordId may appear in several cases or scopes. Image URLs, product ids and product names
 * are stored as JSON text.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The index on caseId then serviceTime serves lookups by case that filter or sort by time, and
 * isDeleted has its own index.
 */
@Entity(
    tableName = "agri_service_records",
    primaryKeys = ["scopeKey", "caseId", "recordId"],
    indices = [
        Index(value = ["caseId", "serviceTime"]),
        Index(value = ["isDeleted"])
    ]
)
data class AgriServiceRecordEntity(
    val scopeKey: String,
    val caseId: String,
    val recordId: String,
    val position: Int,
    val serviceTime: Long,
    val type: String,
    val description: String,
    val solution: String,
    val feedback: String,
    val result: String,
    val imageUrlsJson: String,
    val photoAddress: String,
    val photoTakenAt: Long,
    val productIdsJson: String,
    val productNamesJson: String,
    val nodeType: String,
    val operatorName: String,
    val severity: String,
    val affectedScope: String,
    val diagnosis: String,
    val diagnosisBasis: String,
    val updatedAt: Long,
    val isDeleted: Boolean,
)
