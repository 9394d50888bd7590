/*
 * Composite key of a scope key and an order ID, compared by value as a data class.
 */
package com.caldaria.merchant.data.local

internal data class AggregateKey(
    val scopeKey: String,
    val orderId: String,
)
