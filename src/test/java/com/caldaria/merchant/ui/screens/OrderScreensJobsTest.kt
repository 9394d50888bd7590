/*
 * Drives the delivery detail screen in a Robolectric activity against a StubServer whose URL
 * becomes the backend before any service is built. signIn registers a user with the code the
 * server last issued, creates a shop for that user, then stores and syncs three orders, so the
 * test starts signed in with orders in place. The test adds a local delivery batch, edits its
 * remarks and item quantity through icons and dialogs, and reads the result back from
 * DeliveryRepository.
 */
package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.FakeAndroidKeyStore
import com.caldaria.merchant.auth.data.model.RegisterRequest
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.ShopRepository
import com.caldaria.merchant.stubserver.StubServer
import com.caldaria.merchant.ui.theme.CaldaRiaTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The delivery record screen opened on its own, signed in against the stand-in server (the edit screen runs from the order detail, OrderDetailJobsTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w392dp-h1400dp")
class OrderScreensJobsTest {
    private lateinit var server: StubServer
    private val now = System.currentTimeMillis()
    /**
     * o3 is 62 days older: 62L × 24 × 3600 × 1000 = 5,356,800,000 ms, past Int's maximum of
     * 2,147,483,647, so the Long literal keeps the product from overflowing.
     */
    private val orders = listOf(
        order("o1", "DD001", "王大田", "前进村", OrderStatus.PENDING, now),
        order("o2", "DD002", "李小禾", "红星村", OrderStatus.COMPLETED, now),
        order("o3", "DD003", "王二牛", "红星村", OrderStatus.PENDING, now - 62L * 24 * 3600 * 1000)
    )

    @Before
    fun signIn(): Unit = runBlocking {
        FakeAndroidKeyStore.install()
        server = StubServer().start(0)
        // The URL is read from the running server, and the property is set before ApiAuthService
        // and the repositories below are created.
        System.setProperty(ApiConfig.BACKEND_URL_PROPERTY, server.baseUrl())
        val phone = "13800000014"
        val authService = ApiAuthService()
        // Sending the code makes the server issue one, which lastCode(phone) reads back for the
        // registration request; getOrThrow stops setup on any failure.
        authService.sendRegisterCode(phone).getOrThrow()
        val user = authService.registerWithEmail(
            RegisterRequest(email = "orders@example.com", password = "secret123", phone = phone, verifyCode = server.lastCode(phone))
        ).getOrThrow()
        ShopRepository().createShop("青禾农资", user.user.id).getOrThrow()
        orders.forEach { order ->
            OrderRepository.addOrder(order)
            // The stored copy carries the shop and user the list is scoped to.
            ApiSyncService.syncSingleOrder(OrderRepository.getOrderById(order.id)!!, useOrderDataDirectly = true)
        }
    }

    @After
    fun stopServer() {
        // Tokens are cleared before the server stops, so the next test's sign-in starts without
        // them.
        ApiConfig.clearTokens()
        server.stop()
    }

    @Test
    fun deliveryRecordSavesRemarksAndQuantities() {
        // The batch reuses o1's only item at quantity 1.0, so an asserted 2.0 can only come from
        // the edit.
        val item = orders[0].items[0]
        // syncToCloud = false keeps the batch local; the assertion reads DeliveryRepository, not
        // the server.
        DeliveryRepository.addDeliveryBatch(
            DeliveryBatch("b1", 1, "o1", listOf(item.copy(quantity = 1.0)), DeliveryStatus.IN_PROGRESS, "李师傅", null, null),
            syncToCloud = false
        )
        val activity = open { DeliveryDetailScreen("b1") {} }
        // Waits for the name stored in the batch, so b1 is on screen before anything is clicked.
        AppScreen.waitFor(activity, "李师傅")

        clickDescribed(activity, "编辑配送备注")
        AppScreen.type(activity, "配送备注", "放在仓库门口")
        AppScreen.click(activity, "确认")
        // clickDescribed matches descriptions by substring and takes the first match in
        // depth-first order, so 编辑 picks the first described icon containing it.
        clickDescribed(activity, "编辑")
        AppScreen.type(activity, "数量（公斤）", "2")
        AppScreen.click(activity, "确认")

        val saved = DeliveryRepository.getDeliveryBatchById("b1")!!
        // One pair checks both edits in a single assertion and shows both values when either is
        // wrong.
        assertEquals("放在仓库门口" to 2.0, saved.remarks to saved.items[0].quantity)
    }

    private fun open(content: @Composable () -> Unit): Activity {
        // setup() takes the activity through its start lifecycle, so setContent has a live window
        // to compose into.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CaldaRiaTheme { content() } }
        AppScreen.settle()
        return activity
    }

    /** Clicks the control whose icon carries [description]. */
    private fun clickDescribed(activity: Activity, description: String) {
        // Parent before children: a node whose description contains the text is climbed to itself
        // or its nearest ancestor with an OnClick action, since an icon is often drawn inside the
        // clickable control; with no such ancestor the search goes on into the children.
        fun find(node: SemanticsNode): SemanticsNode? {
            if (node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true) {
                var candidate: SemanticsNode? = node
                while (candidate != null && candidate.config.getOrNull(SemanticsActions.OnClick) == null) candidate = candidate.parent
                if (candidate != null) return candidate
            }
            return node.children.firstNotNullOfOrNull(::find)
        }
        // Collects every Compose root under a view by recursing through ViewGroups, so all roots
        // from AppScreen.roots are searched, not just the content view.
        fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
            else -> emptyList()
        }
        // The unmerged tree keeps an icon's description on its own node; firstNotNullOf throws
        // NoSuchElementException when no root matches.
        val node = AppScreen.roots(activity).flatMap(::composeRoots).firstNotNullOf { find(it.semanticsOwner.unmergedRootSemanticsNode) }
        // The click action is invoked directly rather than through a touch.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        AppScreen.settle()
    }

    /**
     * Each order has one item of 2.0 × 150.0, matching the 300.0 total.
     */
    private fun order(id: String, number: String, customer: String, address: String, status: OrderStatus, createdAt: Long) = Order(
        id = id, orderNumber = number, customerName = customer, customerPhone = "", address = address,
        items = listOf(OrderItem("$id-1", "p1", "复合肥", price = 150.0, quantity = 2.0, unit = "袋")),
        totalAmount = 300.0, status = status, createdAt = createdAt
    )
}
