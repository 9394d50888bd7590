/*
 * Room entity holding one service case row: customer, field and crop details, several status
 * strings, the assignee and a follow-up time, all stored under a scope.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite primary key makes a caseId unique only within its scopeKey; the shopId-updatedAt
 * index suits per-shop lookups sorted by update time.
 */
@Entity(
    tableName = "agri_service_cases",
    primaryKeys = ["scopeKey", "caseId"],
    indices = [
        Index(value = ["shopId", "updatedAt"]),
        Index(value = ["customerId"]),
        Index(value = ["isDeleted"])
    ]
)
/**
 * Only nextFollowUpAt, shopId and userId are nullable.
 */
data class AgriServiceCaseEntity(
    val scopeKey: String,
    val caseId: String,
    val customerId: String,
    val customerName: String,
    val customerPhone: String,
    val customerAddress: String,
    val fieldName: String,
    val cropName: String,
    val cropVariety: String,
    val fieldArea: String,
    val growthStage: String,
    val issueType: String,
    val title: String,
    val status: String,
    val workflowStatus: String,
    val effectStatus: String,
    val completenessStatus: String,
    val assigneeName: String,
    val nextFollowUpAt: Long?,
    val shopId: String?,
    val userId: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val isDeleted: Boolean,
)
