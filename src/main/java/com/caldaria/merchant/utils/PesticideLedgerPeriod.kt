/*
 * Turns each period into a half-open epoch-millisecond range in the given zone, ending where
 * tomorrow begins.
 */
package com.caldaria.merchant.utils

import java.time.LocalDate
import java.time.ZoneId

enum class PesticideLedgerPeriod {
    THIS_MONTH,
    THIS_YEAR,
    LAST_TWO_YEARS,
    ALL;

    fun range(
        now: LocalDate = LocalDate.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): LongRange {
        val start = when (this) {
            THIS_MONTH -> now.withDayOfMonth(1)
            THIS_YEAR -> now.withDayOfYear(1)
            // Begins the day after the same date two years back, so the window has no repeated
            // calendar day.
            LAST_TWO_YEARS -> now.minusYears(2).plusDays(1)
            ALL -> LocalDate.of(2000, 1, 1)
        }
        // Ending at tomorrow's midnight with until keeps all of today inside the range.
        val endExclusive = now.plusDays(1)
        return start.atStartOfDay(zoneId).toInstant().toEpochMilli() until
            endExclusive.atStartOfDay(zoneId).toInstant().toEpochMilli()
    }
}
