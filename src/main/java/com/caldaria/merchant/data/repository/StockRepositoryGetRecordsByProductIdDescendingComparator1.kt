/*
 * Orders stock records newest first by comparing b's timestamp to a's, so sorted lists start with
 * the latest.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.StockRecord

import kotlin.comparisons.compareValues

class StockRepositoryGetRecordsByProductIdDescendingComparator1 : Comparator<StockRecord> {
    override fun compare(a: StockRecord, b: StockRecord): Int = compareValues(b.timestamp, a.timestamp)
}
