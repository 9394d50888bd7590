/*
 * Measures the calendar days until a batch expires, and picks one shop's live, in-stock batches
 * that expire within a window, sorted by expiry and then by id.
 */
package com.caldaria.merchant.utils

import com.caldaria.merchant.data.model.PurchaseBatch
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object BatchExpiry {
    fun daysUntil(
        expiryDate: Long?,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault()
    ): Long? = expiryDate?.let {
        // Counting between local dates gives whole calendar days, so an expiry later today gives 0
        // and one yesterday gives -1.
        ChronoUnit.DAYS.between(today, Instant.ofEpochMilli(it).atZone(zone).toLocalDate())
    }

    fun pending(
        batches: List<PurchaseBatch>,
        shopId: String?,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
        withinDays: Int = 30
    ): List<PurchaseBatch> {
        if (shopId.isNullOrBlank()) return emptyList()
        // Expired batches have negative days and still pass the window test; a null expiryDate
        // makes the check null rather than true, so such batches are dropped.
        return batches.filter { batch ->
            batch.shopId == shopId &&
                !batch.isDeleted &&
                batch.affectsInventory &&
                batch.remainingQuantity > 0 &&
                daysUntil(batch.expiryDate, today, zone)?.let { it <= withinDays } == true
        }.sortedWith(compareBy<PurchaseBatch> { it.expiryDate }.thenBy { it.id })
    }
}
