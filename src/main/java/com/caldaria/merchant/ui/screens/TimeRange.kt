package com.caldaria.merchant.ui.screens

/**
 * Internal data class for time range calculations
 */
private data class TimeRange(
    val startDate: Long,
    val endDate: Long,
    val previousStartDate: Long,
    val previousEndDate: Long,
    val actualDays: Int
)
