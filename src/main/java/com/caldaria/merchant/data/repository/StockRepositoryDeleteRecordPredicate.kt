/*
 * Predicate that matches only a stock record whose id equals the given id exactly, so at most one
 * record for unique ids.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.StockRecord

class StockRepositoryDeleteRecordPredicate(
    private val recordId: String
) : (StockRecord) -> Boolean {
    override fun invoke(record: StockRecord): Boolean {
        return record.id == recordId
    }
}
