/*
 * Groups the scope, order and record IDs into one composite key that compares by value.
 */
package com.caldaria.merchant.data.local

internal data class RecordKey(
    val scopeKey: String,
    val orderId: String,
    val recordId: String
)
