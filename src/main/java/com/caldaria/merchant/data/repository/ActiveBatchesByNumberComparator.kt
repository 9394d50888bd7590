/*
 * Orders delivery batches by ascending batchNumber through compareValues, which ranks any null
 * before non-null values.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.DeliveryBatch

private class ActiveBatchesByNumberComparator<T> : Comparator<DeliveryBatch> {
    override fun compare(o1: DeliveryBatch, o2: DeliveryBatch): Int = compareValues(o1.batchNumber, o2.batchNumber)
}
