/*
 * Converts the payload into a snapshot under the given key, upserts it and returns true.
 */
package com.caldaria.merchant.data.local

private class WriteSnapshotBlock(
    private val payload: String,
    private val key: String
) {
    fun invoke(database: LocalDatabase): Boolean {
        database.localDataDao().upsertSnapshot(with(LocalPersistence) { payload.toSnapshot(key) })
        return true
    }
}
