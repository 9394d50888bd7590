/*
 * Room table holding photo receipts attached to orders, one row per receipt.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The key is scope, order and receipt id together, so the same receiptId can recur under another
 * order or scope; uploadDate is indexed for time-based lookups.
 */
@Entity(
    tableName = "order_paper_receipts",
    primaryKeys = ["scopeKey", "orderId", "receiptId"],
    indices = [
        Index(value = ["uploadDate"])
    ]
)
data class OrderPaperReceiptEntity(
    val scopeKey: String,
    val orderId: String,
    val receiptId: String,
    val position: Int,
    val photoUri: String,
    val uploadDate: Long,
    val description: String,
)
