/*
 * Holds one audit log entry: which entity changed, how, by whom and from which device.
 */
package com.caldaria.merchant.data.api

data class AuditLogItem(
    val id: String,
    val entityType: String,
    val entityId: String,
    val entityName: String,
    val action: String,
    val summary: String,
    val operatorName: String,
    val deviceName: String?,
    val platform: String?,
    val occurredAt: Long
)
