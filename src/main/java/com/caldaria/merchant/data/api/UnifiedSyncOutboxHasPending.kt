/*
 * Asks UnifiedSyncOutbox.hasPendingAsync about one type and id within an explicit shop and user
 * scope.
 */
package com.caldaria.merchant.data.api

internal suspend fun hasPending(type: String, id: String, shopId: String, userId: String): Boolean {
    return UnifiedSyncOutbox.hasPendingAsync(type, id, shopId, userId)
}
