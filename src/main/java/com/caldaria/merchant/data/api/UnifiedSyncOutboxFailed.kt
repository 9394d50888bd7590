/*
 * Passes an error text for one type and id to UnifiedSyncOutbox.failedAsync, returning its result.
 */
package com.caldaria.merchant.data.api

internal suspend fun failed(type: String, id: String, error: String): Boolean {
    return UnifiedSyncOutbox.failedAsync(type, id, error)
}
