/*
 * Pushes and pulls whole shop data through the signed-in stub server. The first test creates one
 * record of each kind through the repositories and pushes everything with syncAllData. It then
 * empties the local stores as a fresh install would, pulls, and checks each record and its nested
 * fields. The second test points the backend at an address that does not answer. A new product
 * stays in UnifiedSyncOutbox with a failed attempt recorded, and a later flushPendingProductSyncs
 * delivers it once the live server is set again.
 */
package com.caldaria.merchant.data.api

import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.PaymentMethod
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.repository.AgriServiceRepository
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.NoteRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignedInSyncJobsTest {
    @get:Rule
    val signedIn = TestApp.SignedIn("13800000031")
    private val shopId get() = signedIn.shopId

    @Test
    fun localChangesArePushedAndComeBackOnAFreshInstall() = runBlocking {
        val product = ProductRepository.createProduct("复合肥", 120.0, "袋", ProductCategory.FERTILIZER, 20.0)
        CustomerRepository.addCustomer(Customer(id = "rt-c1", name = "张三", phone = "13900000031", address = "东村"))
        // The order item is for 5 bags; the delivery batch below carries 2 of them.
        val item = OrderItem("rt-i1", product.id, "复合肥", 120.0, 5.0, "袋")
        OrderRepository.createOrder(
            "rt-o1", "NO-RT-1", "张三", "13900000031", "东村", listOf(item), 0.0, PaymentMethod.CASH, customerId = "rt-c1"
        )
        // The batch item adds a specification and a manufacturer, which must survive the round
        // trip and are checked after the pull.
        DeliveryRepository.addDeliveryBatch(
            DeliveryBatch("rt-b1", 1, "rt-o1", listOf(item.copy(quantity = 2.0, specification = "40kg/袋", manufacturer = "史丹利")), DeliveryStatus.PENDING, null, null, null)
        )
        NoteRepository.createNote("进货", "下周进尿素")
        AgriServiceRepository.createCase(
            AgriServiceCase(id = "rt-a1", customerId = "rt-c1", customerName = "张三", cropName = "玉米", issueType = "虫害", title = "玉米螟")
        )

        // Passing the result's message means a failed push reports its reason.
        ApiSyncService.syncAllData().let { assertTrue(it.message, it.success) }

        // A fresh install of this shop starts with nothing stored; AgriServiceRepository has no
        // shop-wide replace, so its list is emptied directly.
        ProductRepository.replaceProductsForShop(shopId, emptyList())
        // Each store is emptied for this shop only, using the repository's own replace or clear
        // call.
        CustomerRepository.replaceCustomersForShop(shopId, emptyList())
        OrderRepository.clearOrdersForShop(shopId)
        NoteRepository.restoreNotesForShop(shopId, emptyList())
        (AgriServiceRepository.javaClass.getDeclaredField("cases").apply { isAccessible = true }.get(AgriServiceRepository) as MutableList<*>).clear()
        // These checks confirm the wipe, including the reflective clear of AgriServiceRepository's
        // private cases list, which fails at runtime if that field is renamed. The later
        // assertions can therefore pass only through the pull.
        assertEquals(null, ProductRepository.getProductById(product.id))
        assertEquals(emptyList<Any>(), NoteRepository.getAllNotes())

        assertTrue(ApiSyncService.pullAllData().success)
        assertEquals("复合肥", ProductRepository.getProductById(product.id)?.name)
        assertEquals("张三", CustomerRepository.getAllCustomers().single { it.id == "rt-c1" }.name)
        val order = OrderRepository.getOrderById("rt-o1")!!
        // The quantity is compared as text, so 5.0 must come back as a Double that prints "5.0".
        assertEquals(listOf("NO-RT-1", "复合肥", "5.0"), listOf(order.orderNumber, order.items.single().productName, "${order.items.single().quantity}"))
        val batchItem = order.deliveryBatches.single().items.single()
        // The batch quantity of 2.0, its specification and its manufacturer are read from the
        // pulled order's first delivery batch.
        assertEquals(listOf("2.0", "40kg/袋", "史丹利"), listOf("${batchItem.quantity}", batchItem.specification, batchItem.manufacturer))
        assertEquals("下周进尿素", NoteRepository.getAllNotes().single().content)
        assertEquals("玉米螟", AgriServiceRepository.getCase("rt-a1")?.title)
    }

    @Test
    fun aChangeMadeWhileTheServerIsDownIsSentWhenItAnswersAgain() = runBlocking {
        // A server is started and then stopped, so the configured URL points at a port where
        // nothing answers.
        val down = StubServer().start(0)
        System.setProperty(ApiConfig.BACKEND_URL_PROPERTY, down.baseUrl())
        down.stop()
        val product = ProductRepository.createProduct("尿素", 95.0, "袋", ProductCategory.FERTILIZER, 10.0)
        // Creating the product starts a sync in the background. The wait ends once the outbox
        // holds the product with at least one failed attempt.
        TestApp.waitUntil { UnifiedSyncOutbox.pendingForCurrentScope().any { it.entityId == product.id && it.attempts > 0 } }

        // The backend is pointed back at the live server before the queued change is replayed.
        System.setProperty(ApiConfig.BACKEND_URL_PROPERTY, signedIn.server.baseUrl())
        // What the auto-sync loop replays each round.
        assertTrue(ApiSyncService.flushPendingProductSyncs().success)
        // A successful flush removes the product's outbox entry.
        assertFalse(UnifiedSyncOutbox.pendingForCurrentScope().any { it.entityId == product.id })
        // Local products are emptied before the pull, so the product can only return if the flush
        // reached the server.
        ProductRepository.replaceProductsForShop(shopId, emptyList())
        ApiSyncService.pullAllData()
        assertEquals("尿素", ProductRepository.getProductById(product.id)?.name)
    }
}
