/*
 * Predicate that matches a stock record only when its id is in the given set, so an empty set
 * matches no record.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.StockRecord

class StockRepositoryDeleteNonRollbackRecordsByOrderIdPredicate(
    private val recordIdsToDelete: Set<String>
) : (StockRecord) -> Boolean {
    override fun invoke(record: StockRecord): Boolean {
        return recordIdsToDelete.contains(record.id)
    }
}
