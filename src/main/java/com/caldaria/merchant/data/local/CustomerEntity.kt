package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The key is scopeKey plus customerId, so a customer id is unique only within its scope. Every
 * index except isDeleted starts with scopeKey to serve lookups within one scope.
 */
@Entity(
    tableName = "customer_records",
    primaryKeys = ["scopeKey", "customerId"],
    indices = [
        Index(value = ["scopeKey", "phone"]),
        Index(value = ["scopeKey", "name"]),
        Index(value = ["scopeKey", "idCardNumber"]),
        Index(value = ["scopeKey", "updatedAt"]),
        Index(value = ["isDeleted"])
    ]
)
data class CustomerEntity(
    val scopeKey: String,
    val customerId: String,
    val name: String,
    val phone: String,
    val address: String,
    val type: String,
    val notes: String,
    val hasDebt: Boolean,
    val orderIdsJson: String,
    val avatarUrl: String?,
    val tagsJson: String,
    val shopId: String?,
    val userId: String?,
    val updatedAt: Long,
    val isDeleted: Boolean,
    val idCardNumber: String = ""
)
