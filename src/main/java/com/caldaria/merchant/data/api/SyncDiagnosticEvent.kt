/*
 * Records one sync diagnostic event from a device: direction, status, pending and affected counts,
 * plus optional duration and error details.
 */
package com.caldaria.merchant.data.api

data class SyncDiagnosticEvent(
    val id: String,
    val deviceName: String?,
    val platform: String,
    val appVersion: String?,
    val direction: String,
    val status: String,
    val pendingCount: Int,
    val affectedCount: Int,
    val durationMs: Long?,
    val errorCode: String?,
    val errorMessage: String?,
    val occurredAt: Long,
)
