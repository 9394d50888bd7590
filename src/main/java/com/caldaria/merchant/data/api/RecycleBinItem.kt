/*
 * Describes one deleted entity for a recycle bin list, with whether it can be restored and an
 * optional warning.
 */
package com.caldaria.merchant.data.api

data class RecycleBinItem(
    val entityType: String,
    val entityId: String,
    val entityName: String,
    val subtitle: String,
    val deletedAt: Long,
    val canRestore: Boolean,
    val restoreWarning: String?,
)
