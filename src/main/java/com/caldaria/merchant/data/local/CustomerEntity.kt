package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The key is scopeKey plus customerId, so a customer id is unique only within its scope. The
 * indices are the ones the migrations create.
 */
@Entity(
    tableName = "customers",
    primaryKeys = ["scopeKey", "customerId"],
    indices = [
        Index(value = ["shopId", "updatedAt"]),
        Index(value = ["userId"]),
        Index(value = ["phone"]),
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
