/*
 * Orders stock records newest first by swapping the comparison operands, so the most recent record
 * comes first in sorts.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.StockRecord

import kotlin.comparisons.compareValues

class StockRepositoryGetAllRecordsUnfilteredDescendingComparator1 : Comparator<StockRecord> {
    override fun compare(a: StockRecord, b: StockRecord): Int = compareValues(b.timestamp, a.timestamp)
}
