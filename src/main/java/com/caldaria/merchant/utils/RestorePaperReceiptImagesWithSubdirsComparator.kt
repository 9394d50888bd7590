/*
 * Gives the same newest-first order, by passing b before a to compareValues.
 */
package com.caldaria.merchant.utils

import com.caldaria.merchant.data.model.Order

class RestorePaperReceiptImagesWithSubdirsComparator : Comparator<Order> {
    override fun compare(a: Order, b: Order): Int = compareValues(b.createdAt, a.createdAt)
}
