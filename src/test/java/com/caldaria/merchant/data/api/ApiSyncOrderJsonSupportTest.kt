package com.caldaria.merchant.data.api

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiSyncOrderJsonSupportTest {

    @Test
    fun orderDateIsReadInEachAcceptedForm() {
        val zone = ZoneId.systemDefault()
        assertEquals(Instant.parse("2024-03-05T10:20:30Z").toEpochMilli(), parseOrderDate("2024-03-05T10:20:30Z"))
        assertEquals(
            LocalDateTime.of(2024, 3, 5, 10, 20, 30).atZone(zone).toInstant().toEpochMilli(),
            parseOrderDate("2024-03-05 10:20:30")
        )
        val dayStart = LocalDate.of(2024, 3, 5).atStartOfDay(zone).toInstant().toEpochMilli()
        assertEquals(dayStart, parseOrderDate("2024-03-05"))
        assertEquals(dayStart, parseOrderDate("2024/3/5"))

        // Text in no accepted form falls back to the time of reading.
        val before = System.currentTimeMillis()
        assertTrue(parseOrderDate("5 March") >= before)
    }
}
