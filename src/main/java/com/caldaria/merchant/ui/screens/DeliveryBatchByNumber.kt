/*
 * Defines a comparator that sorts delivery batches in ascending order by their batchNumber, using
 * compareValues.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.DeliveryBatch

private class DeliveryBatchByNumber : Comparator<DeliveryBatch> {
        override fun compare(a: DeliveryBatch, b: DeliveryBatch): Int = compareValues(a.batchNumber, b.batchNumber)
    }
