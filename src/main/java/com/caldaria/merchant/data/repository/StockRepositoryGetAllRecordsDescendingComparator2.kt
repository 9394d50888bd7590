/*
 * Orders stock records newest first by comparing the second timestamp against the first, so the
 * latest record leads.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.StockRecord

import kotlin.comparisons.compareValues

class StockRepositoryGetAllRecordsDescendingComparator2 : Comparator<StockRecord> {
    override fun compare(a: StockRecord, b: StockRecord): Int = compareValues(b.timestamp, a.timestamp)
}
