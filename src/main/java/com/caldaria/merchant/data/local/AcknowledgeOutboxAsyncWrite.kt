/*
 * Acknowledges an outbox entry, then ensures the outbox migration mark, inside the caller's
 * transaction.
 */
package com.caldaria.merchant.data.local

internal fun acknowledgeOutboxAsyncWrite(
    db: LocalDatabase,
    scopeKey: String,
    type: String,
    id: String,
    updatedAt: Long,
) {
    db.localDataDao().acknowledgeOutbox(scopeKey, type, id, updatedAt)
    LocalPersistence.ensureOutboxMigrationMarked(db, 0)
}
