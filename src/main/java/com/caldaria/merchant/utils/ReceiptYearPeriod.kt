/*
 * Converts a receipt-year period's dates to epoch-millisecond bounds in the calculator's zone.
 */
package com.caldaria.merchant.utils

import java.time.LocalDate

data class ReceiptYearPeriod(
    val receiptYear: Int,
    val periodStart: LocalDate,
    val periodEndInclusive: LocalDate
) {
    val startMillis: Long
        get() = periodStart.atStartOfDay(ReceiptYearCalculator.zone).toInstant().toEpochMilli()

    /**
     * One millisecond before the next day's start, so the last day is fully covered.
     */
    val endMillis: Long
        get() = periodEndInclusive.plusDays(1).atStartOfDay(ReceiptYearCalculator.zone).toInstant().toEpochMilli() - 1L
}
