/*
 * Descending createdAt ordering for restock records.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.RestockRecord

/** 按 createdAt 降序排列补货记录，最新的在前。 */
class RestockRecordNewestFirstComparator :
    Comparator<RestockRecord> {
    /**
     * Passing b before a reverses natural order, and equal times give 0.
     */
    override fun compare(a: RestockRecord, b: RestockRecord): Int =
        compareValues(b.createdAt, a.createdAt)
}
