/*
 * Checks that generated bill numbers begin with a two-letter type prefix and carry today's date
 * and the given sequence, and that the parse helpers read both back.
 */
package com.caldaria.merchant.data.repository.erp

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BillNumberGeneratorTest {

    @Test
    fun billNumbersCarryTypeDateAndSequenceAndParseBack() {
        val outbound = BillNumberGenerator.generateSalesOutbound(7)
        assertEquals("CK", outbound.take(2))
        assertEquals(LocalDate.now(), BillNumberGenerator.parseDateFromBillNumber(outbound))
        assertEquals(7, BillNumberGenerator.parseSequenceFromBillNumber(outbound))

        // Return inbound shares the purchase inbound prefix; a wide sequence keeps all its digits.
        val returned = BillNumberGenerator.generateReturnInbound(12345)
        assertEquals("RK", returned.take(2))
        assertEquals(12345, BillNumberGenerator.parseSequenceFromBillNumber(returned))

        // Strings too short to hold a whole date or sequence make both parsers return null instead
        // of throwing.
        assertNull(BillNumberGenerator.parseDateFromBillNumber("CK"))
        assertNull(BillNumberGenerator.parseSequenceFromBillNumber("CK2024"))
    }
}
