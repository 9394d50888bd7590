package com.caldaria.merchant.ui.screens

// ===== Data Models =====

/**
 * Time range option data class
 */
data class TimeRangeOption(
    val value: String,
    val label: String,
    val days: Int
)
