/*
 * One day's sales: a date string, total amount and order count.
 */
package com.caldaria.merchant.data.model

data class DailySales(
    val date: String,
    val amount: Double,
    val orderCount: Int
)
