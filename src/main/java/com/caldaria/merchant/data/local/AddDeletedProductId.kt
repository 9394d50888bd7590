/*
 * Upserts one deleted-product id and returns false if the write throws.
 */
package com.caldaria.merchant.data.local

internal fun LocalDatabase.addDeletedProductId(entry: DeletedProductIdEntity): Boolean = io(false) { db ->
    db.localDataDao().upsertDeletedProductIds(listOf(entry))
    true
}
