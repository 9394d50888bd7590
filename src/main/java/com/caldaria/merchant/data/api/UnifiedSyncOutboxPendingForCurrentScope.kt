/*
 * Returns the Entry list from UnifiedSyncOutbox.pendingForCurrentScopeAsync, taking no scope
 * arguments from the caller.
 */
package com.caldaria.merchant.data.api

internal suspend fun pendingForCurrentScope(): List<UnifiedSyncOutbox.Entry> {
    return UnifiedSyncOutbox.pendingForCurrentScopeAsync()
}
