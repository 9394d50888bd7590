/*
 * Blocking acknowledge of one outbox entry in a Room transaction; it returns false when any step
 * throws.
 */
package com.caldaria.merchant.data.local

import androidx.room.withTransaction

internal fun LocalDatabase.acknowledgeOutbox(
    scopeKey: String,
    type: String,
    id: String,
    updatedAt: Long,
): Boolean = io(false) { db ->
    db.withTransaction {
        acknowledgeOutboxWrite(db, scopeKey, type, id, updatedAt)
    }
    true
}
