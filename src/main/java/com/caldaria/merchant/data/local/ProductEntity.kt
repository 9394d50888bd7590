/*
 * Maps one row of the Room table "products"; each constructor property becomes a column, and only
 * the nullable properties may be stored empty.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The primary key pairs scopeKey with productId, so one productId may appear once under each
 * scopeKey, and a second row with both values equal conflicts with the first. The
 * shopId-then-updatedAt index helps queries filtering by shopId and ordering by updatedAt, but not
 * queries on updatedAt alone.
 */
@Entity(
    tableName = "products",
    primaryKeys = ["scopeKey", "productId"],
    indices = [
        Index(value = ["shopId", "updatedAt"]),
        Index(value = ["userId"]),
        Index(value = ["category"]),
        Index(value = ["isDeleted"]),
        Index(value = ["stockUpdatedAt"])
    ]
)
/**
 * Non-null properties such as price, stock and both thresholds always need a value when a row is
 * built; Room stores the Boolean columns as integers.
 */
data class ProductEntity(
    val scopeKey: String,
    val productId: String,
    val name: String,
    val description: String,
    val price: Double,
    val unit: String,
    val category: String,
    val pesticideSubcategory: String?,
    val seedSubcategory: String?,
    val stock: Int,
    val orderStock: Int,
    val imageUrl: String?,
    val imageUri: String?,
    val isPopular: Boolean,
    val productCode: String?,
    val specification: String?,
    val weight: Double?,
    val costPrice: Double?,
    val nutrientContent: String?,
    val growthCycle: String?,
    val accumulatedTemperature: String?,
    val brand: String?,
    val registrationNumber: String?,
    val registrant: String?,
    val manufacturer: String?,
    val productionLicenseNumber: String?,
    val applicationScope: String?,
    val salesStatus: String,
    val baseUnit: String?,
    val outerUnit: String?,
    val unitsPerOuterPackage: Int?,
    val pricePending: Boolean,
    val sourceSystem: String?,
    val importBatchId: String?,
    val activeIngredientsJson: String,
    val totalContent: String?,
    val formulation: String?,
    val toxicity: String?,
    val catalogProductId: String?,
    val catalogVerifiedAt: Long?,
    val lowStockThreshold: Int,
    val criticalStockThreshold: Int,
    val shopId: String?,
    val userId: String?,
    val updatedAt: Long,
    val stockUpdatedAt: Long,
    val isDeleted: Boolean,
)
