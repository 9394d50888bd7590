/*
 * Renders BatchExpirySection for a pesticide whose purchase falls on a month's last day, with the
 * shelf life held in test state. It types a shelf life in months and checks both the number passed
 * back and the expiry date the section shows.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.caldaria.merchant.data.model.ProductCategory
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BatchExpirySectionTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun shelfLifeInMonthsGivesTheExpiryDateByTheCalendar() {
        // Midnight in the device's default zone, so the date the section formats back matches the
        // one built here.
        val purchased = LocalDate.of(2026, 1, 31).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Held in Compose state so the value from onShelfLifeMonthsChange recomposes the section
        // and updates its expiry date.
        var months by mutableStateOf("")
        compose.setContent {
            BatchExpirySection(
                category = ProductCategory.PESTICIDE,
                purchaseDateMillis = purchased,
                onPurchaseDateChange = {},
                shelfLifeMonths = months,
                onShelfLifeMonthsChange = { months = it }
            )
        }

        compose.onNodeWithText("2026-01-31").assertExists()
        // The field receives text mixing a digit with Chinese characters, but the callback reports
        // only 1, so the non-digits are dropped before the value reaches the form.
        compose.onNode(hasSetTextAction()).performTextInput("1个月")
        assertEquals("1", months)
        // One month after 31 January is the last day of February.
        compose.onNodeWithText("2026-02-28").assertExists()
    }
}
