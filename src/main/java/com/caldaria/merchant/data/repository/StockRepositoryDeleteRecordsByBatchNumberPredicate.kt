/*
 * Predicate that matches every stock record whose batch number equals the given one exactly, so
 * all records of one batch match together.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.StockRecord

class StockRepositoryDeleteRecordsByBatchNumberPredicate(
    private val batchNumber: String
) : (StockRecord) -> Boolean {
    override fun invoke(record: StockRecord): Boolean {
        return record.batchNumber == batchNumber
    }
}
