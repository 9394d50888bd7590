/*
 * Classifies a batch's state and picks the newer of two copies of the same batch.
 */
@file:JvmName("PurchaseBatchKt")

package com.caldaria.merchant.data.model

fun PurchaseBatch.getStatus(): BatchStatus =
    when {
        // Checked first, so an expired batch reports EXPIRED even if stock remains.
        isExpired -> BatchStatus.EXPIRED
        isFullyDepleted -> BatchStatus.DEPLETED
        else -> BatchStatus.AVAILABLE
    }

// On equal timestamps a deleted version wins over a live one.
fun newerPurchaseBatchVersion(first: PurchaseBatch, second: PurchaseBatch): PurchaseBatch {
    // When the timestamps and deletion flags both match, first is kept.
    return when {
        second.updatedAt > first.updatedAt -> second
        second.updatedAt == first.updatedAt && second.isDeleted && !first.isDeleted -> second
        else -> first
    }
}
