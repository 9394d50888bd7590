/*
 * Sorts return records ascending by createdAt, the same ordering as
 * DeliveryReturnRecordByCreatedAt.
 */
package com.caldaria.merchant.ui.util

import com.caldaria.merchant.data.model.ReturnRecord

/**
 * ReturnRecord 按创建时间排序比较器（标准订单）
 */
class StandardOrderReturnRecordByCreatedAt : Comparator<ReturnRecord> {
    override fun compare(a: ReturnRecord, b: ReturnRecord): Int {
        return compareValues(a.createdAt, b.createdAt)
    }
}
