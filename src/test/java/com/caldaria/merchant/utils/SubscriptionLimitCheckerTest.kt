/*
 * Fills a signed-in free account with five products and five customers through ApiSyncService,
 * then expects SubscriptionLimitChecker to refuse the sixth of each with a limit of 5 and the
 * free-tier message. The shared cache is cleared after each test.
 */
package com.caldaria.merchant.utils

import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.repository.SubscriptionRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionLimitCheckerTest {
    /**
     * The rule signs in the account with this phone number before each test runs.
     */
    @get:Rule
    val signedIn = TestApp.SignedIn("13800000005")

    /**
     * clearCache is called on the class, not on an instance, so cached state outlives the checker
     * built in a test and could carry into the next test.
     */
    @After
    fun clearCache() = SubscriptionLimitChecker.clearCache()

    @Test
    fun theFreeTierRefusesASixthProductAndCustomer() = runBlocking {
        val checker = SubscriptionLimitChecker(SubscriptionRepository())

        // Before anything is created the free tier still has room, so the same call that later
        // refuses must allow here.
        assertTrue(checker.checkCanCreateProduct(null, null, null).canCreate)
        // Five rounds create p0 to p4 and c0 to c4, bringing both counts exactly to the free limit
        // of 5 checked below.
        repeat(5) { i ->
            ApiSyncService.syncSingleProduct(
                Product(id = "p$i", name = "复合肥$i", description = "", price = 100.0, unit = "袋", category = ProductCategory.FERTILIZER, stock = 10)
            )
            ApiSyncService.syncSingleCustomer(Customer(id = "c$i", name = "客户$i", phone = "1390000000$i", address = "东村"))
        }

        val product = checker.checkCanCreateProduct(null, null, null)
        assertFalse(product.canCreate)
        assertEquals(5, product.maxCount)
        assertEquals("免费版最多可创建5个商品，请升级订阅", product.message)
        val customer = checker.checkCanCreateCustomer(null, null, null)
        assertFalse(customer.canCreate)
        assertEquals("免费版最多可创建5个客户，请升级订阅", customer.message)
    }
}
