package com.caldaria.merchant.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 低库存/危险库存阈值
 */
@Entity(tableName = "stock_alert_config")
data class StockAlert(
    @PrimaryKey
    @ColumnInfo(name = "product_id")
    val productId: String,
    @ColumnInfo(name = "low_threshold")
    val lowThreshold: Int,
    @ColumnInfo(name = "critical_threshold")
    val criticalThreshold: Int
)
