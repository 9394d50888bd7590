/*
 * Passes only an error text to UnifiedSyncOutbox.failedCurrentScopeAsync; the caller gives no
 * type, id or scope.
 */
package com.caldaria.merchant.data.api

internal suspend fun failedCurrentScope(error: String): Boolean {
    return UnifiedSyncOutbox.failedCurrentScopeAsync(error)
}
