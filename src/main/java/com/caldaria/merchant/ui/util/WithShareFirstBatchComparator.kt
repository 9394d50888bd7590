/*
 * Orders delivery batches by ascending batchNumber.
 */
package com.caldaria.merchant.ui.util

import com.caldaria.merchant.data.model.DeliveryBatch

class WithShareFirstBatchComparator<T> : Comparator<T> {
    /**
     * Every element must be a DeliveryBatch, since both are cast unchecked.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as DeliveryBatch).batchNumber, (b as DeliveryBatch).batchNumber)
}
