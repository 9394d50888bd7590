/*
 * Replaces all deleted order ids inside one Room transaction by clearing the table before
 * inserting.
 */
package com.caldaria.merchant.data.local

import androidx.room.withTransaction

internal suspend fun LocalDatabase.replaceDeletedOrderIds(entries: List<DeletedOrderIdEntity>): Boolean {
    withTransaction {
        localDataDao().clearDeletedOrderIds()
        if (entries.isNotEmpty()) localDataDao().upsertDeletedOrderIds(entries)
    }
    // Reached only when the transaction completes without throwing.
    return true
}
