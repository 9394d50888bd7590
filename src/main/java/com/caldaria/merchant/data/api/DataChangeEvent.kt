package com.caldaria.merchant.data.api

/**
 * Change of a record in a table
 */
data class DataChangeEvent(
    val table: String,
    val eventType: String,
    val recordId: String?
)
