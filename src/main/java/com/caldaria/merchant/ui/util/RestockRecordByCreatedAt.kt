/*
 * Sorts restock records ascending by createdAt, so earlier records come first.
 */
package com.caldaria.merchant.ui.util

import com.caldaria.merchant.data.model.RestockRecord

/**
 * RestockRecord 按创建时间排序比较器
 */
class RestockRecordByCreatedAt : Comparator<RestockRecord> {
    override fun compare(a: RestockRecord, b: RestockRecord): Int {
        return compareValues(a.createdAt, b.createdAt)
    }
}
