/*
 * Checks how scanned codes are handled: preferredContent picks which of several scans to search
 * with, and parse sorts content into trace unit codes, registration numbers, product barcodes,
 * trace URLs or unknown, deriving search candidates from what it finds.
 */
package com.caldaria.merchant.service

import org.junit.Assert.assertEquals
import org.junit.Test

class PesticideScanParserTest {
    @Test
    fun aTraceLabelGivesItsCodeAndTheRegistrationItStandsFor() {
        val url = "https://trace.example/t?code=320180123ABC12345"
        // The trace link carries more than the shop barcode, so it is the one searched.
        val content = PesticideScanParser.preferredContent(listOf("6901234567890", url, url))
        assertEquals(url, content)

        val payload = PesticideScanParser.parse(content!!)
        assertEquals("PESTICIDE_UNIT_CODE", payload.codeType)
        assertEquals(listOf("320180123ABC12345"), payload.traceUnitCodes)
        assertEquals(listOf("PD20201801"), payload.inferredRegistrationNumbers)
        // The inferred registration number comes first among the search candidates, ahead of the
        // shorter numeric tail taken from it.
        assertEquals(listOf("PD20201801", "201801"), payload.searchCandidates)
    }

    @Test
    fun otherScansAreSortedByWhatTheyHold() {
        // Surrounding spaces, lower case and hyphens are normalised into the upper-case, unbroken
        // form.
        val registration = PesticideScanParser.parse(" pd-2018-0123 ")
        assertEquals("REGISTRATION_NUMBER", registration.codeType)
        assertEquals(listOf("PD20180123"), registration.registrationNumbers)

        assertEquals("PRODUCT_BARCODE", PesticideScanParser.parse("6901234567890").codeType)
        assertEquals("TRACE_URL", PesticideScanParser.parse("https://trace.example/info").codeType)
        assertEquals("UNKNOWN", PesticideScanParser.parse("  ").codeType)
    }
}
