/*
 * Room entity for one shop's subscription to a plan in shop_subscriptions. Deleting a shop also
 * deletes its rows through CASCADE. Deleting a plan that any row still references is rejected
 * through RESTRICT. Both foreign-key columns are indexed, so these checks and lookups by shop or
 * plan avoid full scans.
 */
package com.caldaria.merchant.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 门店订阅实体（对应 shop_subscriptions 表）
 */
@Entity(
    tableName = "shop_subscriptions",
    foreignKeys = [
        ForeignKey(
            entity = Shop::class,
            parentColumns = ["id"],
            childColumns = ["shop_id"],
            onDelete = androidx.room.ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity = SubscriptionPlan::class,
            parentColumns = ["id"],
            childColumns = ["plan_id"],
            onDelete = androidx.room.ForeignKey.RESTRICT,
        ),
    ],
    indices = [
        Index(value = ["shop_id"]),
        Index(value = ["plan_id"]),
    ],
)
data class ShopSubscription(
    @PrimaryKey
    val id: String,
    @ColumnInfo(name = "shop_id")
    val shopId: String,
    @ColumnInfo(name = "plan_id")
    val planId: String,
    val status: String = "active",
    @ColumnInfo(name = "start_date")
    val startDate: Long,
    @ColumnInfo(name = "end_date")
    val endDate: Long? = null,
    @ColumnInfo(name = "auto_renew")
    val autoRenew: Boolean = false,
    @ColumnInfo(name = "payment_id")
    val paymentId: String? = null,
    @ColumnInfo(name = "activated_by")
    val activatedBy: String? = null,
    @ColumnInfo(name = "activation_note")
    val activationNote: String? = null,
    @ColumnInfo(name = "created_at")
    val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at")
    val updatedAt: Long = System.currentTimeMillis(),

    // 非数据库字段
    @Ignore
    val plan: SubscriptionPlan? = null,
)
