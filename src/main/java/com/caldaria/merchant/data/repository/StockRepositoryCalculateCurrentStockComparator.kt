/*
 * Orders stock records oldest first by comparing their timestamps, so an ascending sort replays
 * them in time order.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.StockRecord

import kotlin.comparisons.compareValues

class StockRepositoryCalculateCurrentStockComparator : Comparator<StockRecord> {
    override fun compare(a: StockRecord, b: StockRecord): Int = compareValues(a.timestamp, b.timestamp)
}
