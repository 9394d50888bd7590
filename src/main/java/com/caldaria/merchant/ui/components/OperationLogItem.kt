/*
 * One log entry: summary, operator name, optional role and id, and time.
 */
package com.caldaria.merchant.ui.components

data class OperationLogItem(
    val summary: String,
    val operatorName: String,
    val operatorRole: String?,
    val occurredAt: Long,
    val operatorId: String? = null,
)
