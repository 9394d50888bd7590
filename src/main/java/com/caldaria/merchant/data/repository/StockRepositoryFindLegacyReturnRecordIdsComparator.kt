/*
 * Orders return records oldest first by comparing their createdAt values, so an ascending sort
 * processes earlier returns first.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.ReturnRecord

import kotlin.comparisons.compareValues

class StockRepositoryFindLegacyReturnRecordIdsComparator : Comparator<ReturnRecord> {
    override fun compare(a: ReturnRecord, b: ReturnRecord): Int = compareValues(a.createdAt, b.createdAt)
}
