/*
 * Orders delivery tasks newest first by comparing b's createdAt with a's, which reverses the
 * natural ascending order.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.DeliveryTask

import kotlin.comparisons.compareValues

private class DeliveryTaskCreatedAtDescComparator : Comparator<DeliveryTask> {
    override fun compare(a: DeliveryTask, b: DeliveryTask): Int =
        compareValues(b.createdAt, a.createdAt)
}
