/*
 * Plain summary of customer counts, repeat rate and top store sales.
 */
package com.caldaria.merchant.data.model

data class CustomerInsight(
    val totalCustomers: Int,
    val newCustomers: Int,
    val repeatRate: Double,
    val topStore: String,
    val topStoreAmount: Double,
)
