/*
 * Renders ProductExpiryContent directly from a prebuilt ExpiryInventoryState holding one batch
 * expired three days ago and one expiring in ten days. It checks that both show, that the 已过期
 * filter hides the unexpired one, and that opening stock from the remaining row reports that
 * batch's product id.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.ui.state.BusinessScope
import com.caldaria.merchant.ui.state.ExpiryInventoryState
import com.caldaria.merchant.ui.theme.CaldaRiaTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.ZoneId

// MerchantApplication joins the build with the start chain; until then the plain Application hosts this.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProductExpiryScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun expiryListShowsExpiredAndExpiringBatchesAndFilters() {
        val today = LocalDate.now()
        // Expiry is the start of the day expiresInDays from today in the system zone, in epoch
        // milliseconds: -3 is already past, 10 is still ahead.
        fun batch(id: String, name: String, expiresInDays: Long) = PurchaseBatch(
            id = id, batchNumber = id, productId = "p-$id", productName = name, quantity = 10, unitCost = 5.0,
            totalCost = 50.0, remainingQuantity = 4, unit = "瓶", purchaseDate = 0L, operatedBy = "店员",
            shopId = "s1", expiryDate = today.plusDays(expiresInDays).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        )
        val state = ExpiryInventoryState(
            scope = BusinessScope("u1", "s1"),
            today = today,
            batches = listOf(batch("b1", "吡虫啉", -3), batch("b2", "多菌灵", 10))
        )
        // Set by onOpenStock to the product id it receives.
        var opened: String? = null
        compose.setContent {
            CaldaRiaTheme {
                ProductExpiryContent(state = state, onBack = {}, onOpenStock = { opened = it }, productForId = { null })
            }
        }

        compose.onNodeWithText("吡虫啉").assertExists()
        compose.onNodeWithText("多菌灵").assertExists()

        // After the filter, onNodeWithText for 查看库存 needs exactly one match, which holds only
        // while the single expired batch is left.
        compose.onNodeWithText("已过期").performClick()
        compose.onAllNodesWithText("多菌灵").assertCountEquals(0)
        compose.onNodeWithText("查看库存").performClick()
        // runOnIdle reads the captured id once the click's callbacks have run; p-b1 is b1's
        // product id.
        compose.runOnIdle { assertEquals("p-b1", opened) }
    }
}
