/*
 * Pairs a list of sync diagnostic events with separately supplied success, failure and device
 * counts labelled as 24-hour totals.
 */
package com.caldaria.merchant.data.api

data class SyncDiagnosticHistory(
    val successCount24h: Int,
    val failureCount24h: Int,
    val deviceCount24h: Int,
    val events: List<SyncDiagnosticEvent>,
)
