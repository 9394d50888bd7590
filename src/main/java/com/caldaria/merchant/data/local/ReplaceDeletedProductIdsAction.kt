/*
 * Returns an action that replaces every stored deleted-product id with the given entries inside a
 * Room transaction, yielding true once it commits.
 */
package com.caldaria.merchant.data.local

import androidx.room.withTransaction

internal fun replaceDeletedProductIdsAction(
    entries: List<DeletedProductIdEntity>
): suspend (LocalDatabase) -> Boolean = { database ->
    database.withTransaction {
        val dao = database.localDataDao()
        dao.clearDeletedProductIds()
        if (entries.isNotEmpty()) {
            dao.upsertDeletedProductIds(entries)
        }
    }
    true
}
