/*
 * Returns the Entry list from UnifiedSyncOutbox.pendingForScopeAsync for the given shop and user
 * ids.
 */
package com.caldaria.merchant.data.api

internal suspend fun pendingForScope(shopId: String, userId: String): List<UnifiedSyncOutbox.Entry> {
    return UnifiedSyncOutbox.pendingForScopeAsync(shopId, userId)
}
