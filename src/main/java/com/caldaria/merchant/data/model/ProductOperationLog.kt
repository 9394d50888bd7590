/*
 * Immutable record of one product operation, carrying the product, a type, a summary, the operator
 * and a timestamp; id and occurredAt default to a random UUID and the creation time.
 */
package com.caldaria.merchant.data.model

import java.util.UUID

data class ProductOperationLog(
    val id: String = UUID.randomUUID().toString(),
    val productId: String,
    val productName: String,
    val type: String,
    val summary: String,
    val operatorId: String? = null,
    val operatorName: String = "",
    val operatorRole: String? = null,
    val occurredAt: Long = System.currentTimeMillis()
) {
    /**
     * Values that are stored in the type field.
     */
    companion object {
        const val CREATE = "CREATE"
        const val EDIT = "EDIT"
        const val DELETE = "DELETE"
        const val STOCK_IN = "STOCK_IN"
        const val STOCK_OUT = "STOCK_OUT"
    }
}
