/*
 * Sorts delivery batches by ascending batchNumber via compareValues, which places nulls before
 * non-null values.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.DeliveryBatch

private class LoadDataBatchNumberComparator<T> : Comparator<DeliveryBatch> {
    override fun compare(o1: DeliveryBatch, o2: DeliveryBatch): Int = compareValues(o1.batchNumber, o2.batchNumber)
}
