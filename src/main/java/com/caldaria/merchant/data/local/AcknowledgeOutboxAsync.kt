/*
 * Suspending version of acknowledgeOutbox: it runs the same kind of write in a Room transaction
 * and yields false on failure.
 */
package com.caldaria.merchant.data.local

import androidx.room.withTransaction

internal suspend fun LocalDatabase.acknowledgeOutboxAsync(
    scopeKey: String,
    type: String,
    id: String,
    updatedAt: Long,
): Boolean = ioAsync(false) { db ->
    db.withTransaction {
        acknowledgeOutboxAsyncWrite(db, scopeKey, type, id, updatedAt)
    }
    true
}
