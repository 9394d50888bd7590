/*
 * Hands one entity and its shop and user scope to UnifiedSyncOutbox.enqueueAsync, returning its
 * Boolean result unchanged.
 */
package com.caldaria.merchant.data.api

internal suspend fun enqueue(
    type: String,
    id: String,
    name: String,
    updatedAt: Long,
    shopId: String,
    userId: String
): Boolean {
    return UnifiedSyncOutbox.enqueueAsync(
        type,
        id,
        name,
        updatedAt,
        shopId,
        userId
    )
}
