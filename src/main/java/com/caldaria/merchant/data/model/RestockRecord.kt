/*
 * Restock items for one order, whose id and timestamp default to fresh values on construction.
 */
package com.caldaria.merchant.data.model

import java.util.UUID

data class RestockRecord(
    val id: String = UUID.randomUUID().toString(),
    val orderId: String,
    val items: List<RestockItem>,
    val createdAt: Long = System.currentTimeMillis()
)
