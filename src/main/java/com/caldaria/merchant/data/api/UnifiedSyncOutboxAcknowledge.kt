/*
 * Suspends while UnifiedSyncOutbox.acknowledgeAsync handles this type, id and updatedAt.
 */
package com.caldaria.merchant.data.api

internal suspend fun acknowledge(type: String, id: String, updatedAt: Long) {
    UnifiedSyncOutbox.acknowledgeAsync(type, id, updatedAt)
}
