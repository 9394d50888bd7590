/*
 * Drives whole order flows through MainActivity under Robolectric, with a StubServer per test
 * instance and a sign-in before each test. Helpers flatten the Compose semantics tree of every
 * window root, find nodes whose text matches exactly, climb to the nearest ancestor holding the
 * needed action, invoke it and settle. Polling helpers repeat settling and layout until a text
 * shows or a condition holds, and fail with the texts on screen. Server state is read back over
 * HTTP: `call` and `shop` send a bearer token, and `serverOrder` reads the sync pull endpoint.
 */
package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.auth.data.model.RegisterRequest
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.CustomerVipSettings
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.effectivePaidAmount
import com.caldaria.merchant.data.model.getEffectiveOrderStock
import android.content.Intent
import android.net.Uri
import java.io.File
import org.robolectric.Shadows.shadowOf
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.CustomerVipSettingsRepository
import com.caldaria.merchant.data.repository.ProductRepository
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.stubserver.StubServer
import com.caldaria.merchant.ui.MainActivity
import com.caldaria.merchant.ui.util.CountingPdfDocument
import com.caldaria.merchant.ui.util.LoadingWebView
import com.caldaria.merchant.ui.util.PrintFrameworkRecord
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Order jobs from MainActivity, signed in against the stand-in server: the shared set-up and
 * helpers. One job a class, so each runs in its own JVM (Compose's main-thread dispatcher outlives
 * a test and stops drawing in the next one).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h1400dp")
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
abstract class OrderJobs {
    /**
     * Created with the instance, so it exists before `signIn`. `baseUrl()` of this same server is
     * what `call` and `serverOrder` address, and `stop` shuts it down after each test.
     */
    protected val server = StubServer().start(0)
    /**
     * Read once per instance: `order` stamps `createdAt` with it, and the date-range test offsets
     * from it in whole days.
     */
    protected val now = System.currentTimeMillis()

    protected lateinit var auth: AuthRepository

    @Before
    fun signIn() = runBlocking {
        // The app is started before the sign-in that uses it.
        TestApp.start()
        auth = TestApp.signIn(server, "13800000141")
        // Makes `runBlocking` yield Unit, so the method has the void return that JUnit 4 demands
        // of `@Before` methods.
        Unit
    }

    @After
    fun stop() {
        server.stop()
        TestApp.stop()
    }

    /** From the orders list: a new order for 张三 with two bags of 复合肥 and one of 玉米种子, at the cart. */
    protected fun fillOrder(activity: Activity) {
        // Each click waits for its target first, because `AppScreen.click` only looks at what is
        // drawn now. The wait for the name plus phone confirms the customer was chosen. The three
        // `+` taps put two of the first product and one of the second in the cart.
        waitFor(activity, "开单")
        AppScreen.click(activity, "开单")
        waitFor(activity, "选择客户")
        AppScreen.click(activity, "选择客户")
        waitFor(activity, "张三")
        AppScreen.click(activity, "张三")
        waitFor(activity, "张三 13900000001")
        clickPlus(activity, "复合肥")
        clickPlus(activity, "复合肥")
        clickPlus(activity, "玉米种子")
        AppScreen.click(activity, "去结算")
        waitFor(activity, "合计")
    }

    /** Clicks the + of the product row showing [name]. */
    protected fun clickPlus(activity: Activity, name: String) {
        // Depth-first flattening of a subtree, with the node itself first.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        // Matches the product name exactly, so a row whose text only contains the name is not
        // taken.
        var row = nodes(activity).first { shows(it, name) }
        // Climbs to the smallest ancestor whose subtree holds a `+`, which is the product's row.
        // If the root is reached with no `+` found, `parent!!` throws.
        while (all(row).none { shows(it, "+") }) row = row.parent!!
        val plus = all(row).first { shows(it, "+") }
        // Invokes `OnClick` on the `+` itself or on its nearest ancestor that has one; `settle`
        // lets the cart recompose before the next tap.
        actionable(plus, SemanticsActions.OnClick)!!.config[SemanticsActions.OnClick].action!!.invoke()
        AppScreen.settle()
    }

    /**
     * Used by the receipt-year test to read `receiptYearStartMonth` and `inviteCode` as the given
     * token's account sees them.
     */
    protected fun shop(token: String) = JSONObject(call("GET", "/api/shops/my", null, token))

    /**
     * A null body sends no request body, which is how the GET in `shop` goes out.
     */
    protected fun call(method: String, path: String, body: JSONObject?, token: String): String {
        val request = Request.Builder().url(server.baseUrl() + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer $token")
            .build()
        // Any status outside 2xx throws IllegalStateException naming the path and the code. `use`
        // closes the response once the body string is read.
        return OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) { "$path: ${it.code}" }; it.body!!.string() }
    }

    /**
     * Opens a fresh activity on the orders tab, so each call starts from a new screen.
     */
    protected fun openDetail(orderNumber: String): Activity {
        val activity = openOrders()
        waitFor(activity, orderNumber)
        AppScreen.click(activity, orderNumber)
        waitFor(activity, "订单详情")
        return activity
    }

    /** The detail header's icon buttons: back, edit, print and more. */
    protected fun headerButtons(activity: Activity): List<SemanticsNode> {
        // Index of the title in the flattened tree order; the header's icon buttons come before
        // it.
        val title = nodes(activity).indexOfFirst { shows(it, "订单详情") }
        // Leaf nodes that hold `OnClick` are taken as icon buttons, and the last four before the
        // title give indices 0 back, 1 edit, 2 print and 3 more. `fromMoreMenu` and the edit step
        // rely on this order.
        return nodes(activity).take(title).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.children.isEmpty() }.takeLast(4)
    }

    /** Clicks the control showing exactly [text], topmost window first. */
    protected fun clickExact(activity: Activity, text: String) {
        // Only nodes with a clickable self or ancestor qualify, so plain labels carrying the same
        // text are passed over.
        val node = nodes(activity).first { shows(it, text) && actionable(it, SemanticsActions.OnClick) != null }
        actionable(node, SemanticsActions.OnClick)!!.config[SemanticsActions.OnClick].action!!.invoke()
        AppScreen.settle()
    }

    /** Sets the first text field of the topmost window to [value]. */
    protected fun setFirstField(activity: Activity, value: String) {
        // Replaces the whole text through the `SetText` semantics action, not through key events,
        // so any earlier content is dropped.
        nodes(activity).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        AppScreen.settle()
    }

    protected fun openOrders(): Activity {
        // `setup()` drives the activity through its create-to-resume lifecycle before the tab is
        // clicked.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor(activity, "订单")
        AppScreen.click(activity, "订单")
        return activity
    }

    /** Settles and lays the windows out (the semantics tree follows layout), until [text] shows. */
    protected fun waitFor(activity: Activity, text: String) {
        // At most 600 rounds of a one-step settle and a 50 ms sleep, so about 30 s of sleeping
        // before it gives up.
        repeat(600) {
            AppScreen.settle(1)
            // Semantics are only updated by layout, so without this pass new content would stay
            // invisible to the text check.
            AppScreen.roots(activity).flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }
            // A substring match, unlike `shows`: waiting for `合计` also passes on `合计 ¥292.50`.
            if (AppScreen.texts(activity).any { it.contains(text) }) return
            Thread.sleep(50)
        }
        throw AssertionError("\"$text\" never showed; the screen shows ${AppScreen.texts(activity)}")
    }

    protected fun waitUntil(activity: Activity, done: () -> Boolean) {
        // About 15 s of sleeping in all, with no layout pass. The condition may read repositories
        // or the server instead of the screen.
        repeat(300) {
            AppScreen.settle(1)
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out; the screen shows ${AppScreen.texts(activity)}")
    }

    /** Order numbers the list shows, top to bottom. */
    protected fun shownOrderNumbers(activity: Activity): List<String> {
        waitFor(activity, "订单")
        // `matches` tests the whole string, so only `DD` with exactly three digits counts, and
        // texts such as `DD0010` are left out.
        return AppScreen.texts(activity).filter { it.matches(Regex("DD\\d{3}")) }
    }

    protected fun nodes(activity: Activity): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        // The unmerged tree keeps a button's label as its own child node, which is why callers
        // climb with `actionable`. Roots come in `AppScreen.roots` order, each flattened
        // depth-first.
        return AppScreen.roots(activity).flatMap(::composeRoots).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * Returns the node itself if it holds `key`, otherwise its nearest ancestor that does, or null
     * at the root. Callers apply `!!`, so a missing action throws there.
     */
    protected fun actionable(node: SemanticsNode, key: SemanticsPropertyKey<*>): SemanticsNode? {
        var candidate: SemanticsNode? = node
        while (candidate != null && candidate.config.getOrNull(key) == null) candidate = candidate.parent
        return candidate
    }

    /**
     * True only when one entry of the node's `Text` list equals `text` exactly. Nodes without
     * `Text` give null, which is false.
     */
    protected fun shows(node: SemanticsNode, text: String) =
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true

    protected fun longClick(activity: Activity, text: String) {
        val node = nodes(activity).first { shows(it, text) }
        // Goes through the ancestor holding `OnLongClick`. In the list this starts multi-selection
        // with the pressed order.
        actionable(node, SemanticsActions.OnLongClick)!!.config[SemanticsActions.OnLongClick].action!!.invoke()
        AppScreen.settle()
    }

    /**
     * An order that is missing from the pull also counts as deleted. One that is present with the
     * flag absent counts as not deleted, since `optBoolean` defaults to false.
     */
    protected fun serverDeleted(orderId: String): Boolean = serverOrder(orderId)?.optBoolean("isDeleted") ?: true

    protected fun serverOrder(orderId: String): JSONObject? {
        // Posts an empty JSON object through the app's own `ApiConfig.httpClient`, so the request
        // carries whatever that client adds. The status is not checked, and a body without
        // `orders` makes `getJSONArray` throw.
        val request = Request.Builder()
            .url(server.baseUrl() + "/api/sync/pull")
            .post("{}".toRequestBody("application/json".toMediaType()))
            .build()
        val pulled = ApiConfig.httpClient.newCall(request).execute().use { JSONObject(it.body!!.string()) }
        val list = pulled.getJSONArray("orders")
        // Scans the pulled orders for a matching `id`; gives null when none matches.
        return (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.optString("id") == orderId }
    }

    /**
     * Searches down through ViewGroups and stops at the first ViewRootForTest on each branch. A
     * leaf view that is not a compose root adds nothing.
     */
    protected fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * One line of product `productId` at 150 each. For example, `quantity = 3.0` gives a total of
     * 450. The phone is empty and the item id is `id` followed by `-1`.
     */
    protected fun order(id: String, number: String, customer: String, address: String, status: OrderStatus, productId: String, quantity: Double = 2.0) = Order(
        id = id, orderNumber = number, customerName = customer, customerPhone = "", address = address,
        items = listOf(OrderItem("$id-1", productId, "复合肥", price = 150.0, quantity = quantity, unit = "袋")),
        totalAmount = 150.0 * quantity, status = status, createdAt = now
    )
}

class OrdersListJobsTest : OrderJobs() {
    @Test
    fun ordersListIsSearchedFilteredByStatusAndDateRangeAndMultiSelectedForWeightAndDeletion() = runBlocking {
        // The weight of 25 per bag feeds the weight total later in the test.
        val product = ProductRepository.createProduct("复合肥", 150.0, "袋", ProductCategory.FERTILIZER, 20.0, weight = 25.0)
        // o1 is dated 40 days back for the date filter. o2 and o3 share the address the search
        // matches, and o2 alone is completed.
        listOf(
            order("o1", "DD001", "王大田", "前进村", OrderStatus.PENDING, product.id).copy(createdAt = now - 40 * DAY),
            order("o2", "DD002", "李小禾", "红星村", OrderStatus.COMPLETED, product.id),
            order("o3", "DD003", "王二牛", "红星村", OrderStatus.PENDING, product.id)
        ).forEach { order ->
            OrderRepository.addOrder(order)
            // Each order is pushed to the server before the UI opens, so the later server deletion
            // checks have rows to look at.
            check(ApiSyncService.syncSingleOrder(OrderRepository.getOrderById(order.id)!!, useOrderDataDirectly = true).success)
        }
        val activity = openOrders()
        waitFor(activity, "DD003")

        // The search for `红星` keeps the two orders with that address.
        AppScreen.type(activity, "搜索客户", "红星")
        assertEquals(listOf("DD003", "DD002"), shownOrderNumbers(activity))
        // The status chip then narrows them to the pending one.
        AppScreen.click(activity, "PENDING")
        assertEquals(listOf("DD003"), shownOrderNumbers(activity))
        // The search box is the first editable field here, so clearing it restores the results;
        // `全部` then drops the status filter.
        setFirstField(activity, "")
        AppScreen.click(activity, "全部")
        assertEquals(listOf("DD003", "DD002", "DD001"), shownOrderNumbers(activity))

        // A custom range from 45 days back to the day of the order of 40 days ago holds only that order: the end takes in its whole day.
        AppScreen.click(activity, "时间")
        // Start of the range, 45 days before `now`.
        pickDate(activity, "开始日期", now - 45 * DAY)
        pickDate(activity, "结束日期", now - 40 * DAY)
        AppScreen.click(activity, "应用")
        assertEquals(listOf("DD001"), shownOrderNumbers(activity))
        AppScreen.click(activity, "时间")
        AppScreen.click(activity, "全部")
        assertEquals(listOf("DD003", "DD002", "DD001"), shownOrderNumbers(activity))

        // Long-pressing DD003 starts selection, and the tap on DD001 adds it.
        longClick(activity, "DD003")
        AppScreen.click(activity, "DD001")
        AppScreen.click(activity, "重量")
        waitFor(activity, "重量合计")
        // Two orders of 2 bags at 25 each.
        assertTrue(AppScreen.texts(activity).contains("100.0"))
        AppScreen.click(activity, "准确完成")

        // The first `删除` acts on the two selected orders.
        AppScreen.click(activity, "删除")
        AppScreen.click(activity, "删除") // the confirmation on top
        // Waits until the server has both selected orders marked deleted or gone.
        waitUntil(activity) { serverDeleted("o1") && serverDeleted("o3") }
        assertEquals(listOf("DD002"), OrderRepository.getAllOrders().map { it.orderNumber })
        // Checks that the unselected order is still on the server and not flagged, because a
        // missing row would also read as deleted.
        assertEquals(false, serverDeleted("o2"))
    }

    /** Opens the date picker behind [button], switches it to typing and enters the day of [time]. */
    private fun pickDate(activity: Activity, button: String, time: Long) {
        AppScreen.click(activity, button)
        // Read from Material3's resources for the current locale, so the content-description match
        // holds in any locale.
        val toInput = activity.getString(androidx.compose.material3.R.string.m3c_date_picker_switch_to_input_mode)
        val toggle = nodes(activity).first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(toInput) == true }
        actionable(toggle, SemanticsActions.OnClick)!!.config[SemanticsActions.OnClick].action!!.invoke()
        AppScreen.settle()
        // The field takes the digits of the locale's short date, in its order (y, M and d).
        val locale = activity.resources.configuration.locales[0]
        // Keeps only the y, M and d letters of the locale's best pattern. For example, a pattern
        // of `MM/dd/yyyy` becomes `MMddyyyy`, giving eight bare digits.
        val pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, "yyyyMMdd").filter { it in "yMd" }
        // Formatted in UTC, so the digits name the UTC calendar day of `time`.
        setFirstField(activity, java.text.SimpleDateFormat(pattern, locale).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(time))
        // Confirms the picker through its button of that label.
        clickExact(activity, "auto_l10n_a1d6c08102f3")
    }

    private companion object {
        /**
         * Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000.
         */
        const val DAY = 24L * 3600 * 1000
    }
}

class CreateOrderJobsTest : OrderJobs() {
    @Test
    fun anOrderOfTwoProductsReservesStockAndTheFreeTierRefusesTheSixth() = runBlocking {
        // Stocks of 20 and 10 are the starting points for the reserved-stock check below.
        val fertilizer = ProductRepository.createProduct("复合肥", 150.0, "袋", ProductCategory.FERTILIZER, 20.0)
        val seed = ProductRepository.createProduct("玉米种子", 25.0, "袋", ProductCategory.SEED, 10.0)
        (1..4).forEach { i ->
            val order = order("o$i", "DD00$i", "王大田", "前进村", OrderStatus.COMPLETED, "gone")
            OrderRepository.addOrder(order)
            // Synced so the server's count includes them.
            check(ApiSyncService.syncSingleOrder(OrderRepository.getOrderById(order.id)!!, useOrderDataDirectly = true).success)
        }
        val activity = openOrders()
        waitFor(activity, "DD004")
        // Added once the app's start-up load of the stores is done; 张三 is a VIP1 customer at 90 %.
        CustomerVipSettingsRepository.save(CustomerVipSettings(enabled = true, vip1Rate = 0.9)).getOrThrow()
        CustomerRepository.addCustomer(
            Customer("c1", "张三", "13900000001", "前进村", tags = listOf("VIP1"), shopId = MerchantApplication.getCurrentShopId()),
            syncToCloud = false
        )

        fillOrder(activity)
        // 2 × 150 + 25 = 325, and the VIP1 rate of 0.9 gives 292.50.
        waitFor(activity, "合计 ¥292.50")
        AppScreen.type(activity, "已付", "100")
        AppScreen.click(activity, "创建订单")
        // Four seeded orders plus the new one make five.
        waitUntil(activity) { OrderRepository.getAllOrders().size == 5 }
        val created = OrderRepository.getAllOrders().first { it.customerName == "张三" }
        assertEquals(listOf("复合肥" to 2.0, "玉米种子" to 1.0), created.items.map { it.productName to it.quantity })
        assertEquals(292.5 to 100.0, created.totalAmount to created.paidAmount)
        // The reserved stock drops by the ordered amounts: 20 − 2 = 18 and 10 − 1 = 9.
        assertEquals(18 to 9, ProductRepository.getProductById(fertilizer.id)!!.getEffectiveOrderStock() to
            ProductRepository.getProductById(seed.id)!!.getEffectiveOrderStock())
        // The new order has to reach the server before the sixth attempt is counted there.
        waitUntil(activity) { serverOrder(created.id) != null }

        // The free tier takes five orders; the sixth is refused by the server's count.
        fillOrder(activity)
        AppScreen.click(activity, "创建订单")
        // The refusal shows an upgrade prompt, and no sixth order is kept locally.
        waitFor(activity, "升级")
        assertEquals(5, OrderRepository.getAllOrders().size)
    }
}

class OrderDetailJobsTest : OrderJobs() {
    @Test
    fun orderDetailRecordsAPaymentRemarksAReturnWithAProofPhotoAPaperReceiptAndAnEdit() = runBlocking {
        val product = ProductRepository.createProduct("复合肥", 150.0, "袋", ProductCategory.FERTILIZER, 20.0)
        // Three bags make a total of 450, so the payment of 200 leaves the order partly paid.
        OrderRepository.addOrder(order("o1", "DD001", "王大田", "前进村", OrderStatus.COMPLETED, product.id, quantity = 3.0))
        check(ApiSyncService.syncSingleOrder(OrderRepository.getOrderById("o1")!!, useOrderDataDirectly = true).success)
        val activity = openDetail("DD001")

        AppScreen.click(activity, "记录收款")
        AppScreen.type(activity, "金额", "200")
        clickExact(activity, "确定")
        waitUntil(activity) { OrderRepository.getOrderById("o1")!!.effectivePaidAmount() == 200.0 }

        AppScreen.type(activity, "填写订单备注", "周三前送到")
        clickExact(activity, "保存")
        waitUntil(activity) { OrderRepository.getOrderById("o1")!!.remarks == "周三前送到" }

        waitFor(activity, "订单详情")
        clickExact(activity, "退货")
        waitFor(activity, "确认退货")
        // The return quantity is the first editable field in the return dialog.
        setFirstField(activity, "1")
        AppScreen.click(activity, "从相册选择")
        // A three-byte file is enough here: only its Uri is handed back to the app.
        val photo = File(activity.cacheDir, "proof.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // `nextStartedActivityForResult` takes the gallery request the click just started, and
        // `receiveResult` answers it with the file's Uri.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        AppScreen.settle()
        AppScreen.click(activity, "确认退货")
        waitUntil(activity) { OrderRepository.getOrderById("o1")!!.returnRecords.isNotEmpty() }
        val returned = OrderRepository.getOrderById("o1")!!.returnRecords.single()
        // One returned unit with one proof photo attached.
        assertEquals(1.0 to 1, returned.items.single().quantity to returned.proofs.size)

        waitUntil(activity) {
            val copy = serverOrder("o1")
            // The server stores `details` as a JSON string, which is parsed again here.
            val details = copy?.let { JSONObject(it.getString("details")) }
            details != null && details.getJSONArray("returnRecords").length() == 1 &&
                details.getJSONArray("paymentRecords").length() == 1 && copy.optString("notes") == "周三前送到"
        }

        // A paper receipt picked from the gallery in the card's viewer reaches the order, uploaded.
        AppScreen.click(activity, "auto_l10n_1f9523a8cd03")
        AppScreen.click(activity, "添加照片")
        AppScreen.click(activity, "从相册选择")
        val receipt = File(activity.cacheDir, "receipt.jpg").apply { writeBytes(byteArrayOf(4, 5, 6)) }
        val gallery = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(receipt)))
        waitUntil(activity) {
            val receipts = serverOrder("o1")?.let { JSONObject(it.getString("details")).optJSONArray("paperReceipts") }
            // A `photoUri` that starts with `http` shows the receipt was uploaded, rather than
            // kept as the local file Uri.
            receipts?.length() == 1 && receipts.getJSONObject(0).getString("photoUri").startsWith("http")
        }
        assertEquals(1, OrderRepository.getOrderById("o1")!!.paperReceipts.size)
        @Suppress("DEPRECATION")
        org.robolectric.shadows.ShadowDialog.getShownDialogs().last { it.isShowing }.onBackPressed()

        // The header's edit button (after the back button) opens the order's edit route.
        waitFor(activity, "订单详情")
        // Index 1 of the header buttons is edit.
        headerButtons(activity)[1].config[SemanticsActions.OnClick].action!!.invoke()
        waitFor(activity, "客户地址")
        AppScreen.settle(10) // the route's enter transition, the detail screen leaving
        AppScreen.type(activity, "客户地址", "前进村二组")
        clickExact(activity, "保存")
        waitFor(activity, "订单详情")
        // The edit counts as done once the server's copy has the new address.
        waitUntil(activity) { serverOrder("o1")?.optString("address") == "前进村二组" }
    }
}

class ReceiptYearJobsTest : OrderJobs() {
    @Test
    fun receiptYearStartIsChangedByTheOwnerAndReadOnlyToAClerk() = runBlocking {
        val activity = openOrders()
        waitFor(activity, "票据年度")
        AppScreen.click(activity, "票据年度")
        waitFor(activity, "auto_l10n_8f10abd09049")
        AppScreen.settle(10) // the membership lookup that allows editing
        // `clickExact` needs an enabled, clickable ancestor; the one-step change is expected to
        // land on month 10.
        clickExact(activity, "+") // the month's
        clickExact(activity, "auto_l10n_8f10abd09049")
        // Polls the server's shop with the owner's token until the stored month is 10.
        waitUntil(activity) { shop(ApiConfig.accessToken!!).getInt("receiptYearStartMonth") == 10 }

        // A clerk joins with the invite code, is approved as staff and signs in on this device.
        val ownerToken = ApiConfig.accessToken!!
        val invite = shop(ownerToken).getString("inviteCode")
        val service = ApiAuthService()
        service.sendRegisterCode("13800000142").getOrThrow()
        // The verification code is read back from the server with `lastCode`.
        val clerk = service.registerWithEmail(
            RegisterRequest(email = "clerk142@shop.example", password = "secret123", phone = "13800000142", verifyCode = server.lastCode("13800000142"))
        ).getOrThrow()
        // The join is made with the clerk's token. The reply carries the membership id that the
        // owner then approves as STAFF.
        val member = JSONObject(call("POST", "/api/shops/join", JSONObject().put("inviteCode", invite).put("realName", "小李"), clerk.token.accessToken))
        call("PUT", "/api/shops/members/${member.getString("id")}/approve", JSONObject().put("role", "STAFF"), ownerToken)
        auth.loginWithEmail("clerk142@shop.example", "secret123").getOrThrow()

        // A new activity, so the screen loads as the signed-in clerk.
        val clerkScreen = openOrders()
        waitFor(clerkScreen, "票据年度")
        AppScreen.click(clerkScreen, "票据年度")
        waitFor(clerkScreen, "auto_l10n_01b15e3bbed2") // the read-only note
        AppScreen.settle(10)
        // The save control's clickable ancestor carries the `Disabled` property, which is the
        // read-only check.
        val save = actionable(nodes(clerkScreen).first { shows(it, "auto_l10n_8f10abd09049") }, SemanticsActions.OnClick)!!
        assertTrue(save.config.contains(SemanticsProperties.Disabled))
    }
}

class ReceiptPhotoOrderJobsTest : OrderJobs() {
    @Test
    fun aReceiptPhotoOrderWithNothingRecognizedIsTypedInSavedAndSynced() {
        // Built directly, without going through the orders tab, since the photo entry shows on the
        // first screen.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor(activity, "拍照开单")
        AppScreen.click(activity, "拍照开单")
        waitFor(activity, "票据开单")

        // The empty thumbnail before the card's title opens the image source choice.
        val title = nodes(activity).indexOfFirst { shows(it, "auto_l10n_2f76e5237fbf") }
        nodes(activity).take(title).last { it.config.getOrNull(SemanticsActions.OnClick) != null && it.children.isEmpty() }
            .config[SemanticsActions.OnClick].action!!.invoke()
        AppScreen.settle()
        AppScreen.click(activity, "从相册选择")
        val photo = File(activity.cacheDir, "receipt.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor(activity, "auto_l10n_15776efb3b95") // recognition over, with no lines
        // No product line field is shown after a recognition that found nothing.
        assertEquals(0, nodes(activity).count { shows(it, "auto_l10n_1bb88b8a9d61") })

        AppScreen.type(activity, "客户姓名", "赵六")
        AppScreen.click(activity, "+ 添加商品行")
        waitFor(activity, "auto_l10n_1bb88b8a9d61")
        // Product name, quantity and price of the added line.
        AppScreen.type(activity, "auto_l10n_1bb88b8a9d61", "地膜")
        AppScreen.type(activity, "auto_l10n_59fb37d921ae", "4")
        AppScreen.type(activity, "auto_l10n_d71bcd62f446", "35")
        clickExact(activity, "保存")
        waitUntil(activity) { OrderRepository.getAllOrders().any { it.customerName == "赵六" } }
        val saved = OrderRepository.getAllOrders().single { it.customerName == "赵六" }
        // A subtotal of 4 × 35 = 140.
        assertEquals(listOf("地膜" to 140.0), saved.items.map { it.productName to it.subTotal })
        waitUntil(activity) { serverOrder(saved.id) != null }
    }
}

@Config(shadows = [LoadingWebView::class])
class PrintOrdersJobsTest : OrderJobs() {
    @Test
    fun selectedOrdersArePrintedFromTheList() = runBlocking {
        // Both orders are local only and point at product `p1`, which is never created; printing
        // needs neither the server nor stock.
        OrderRepository.addOrder(order("o1", "DD001", "王大田", "前进村", OrderStatus.PENDING, "p1"))
        OrderRepository.addOrder(order("o2", "DD002", "李小禾", "红星村", OrderStatus.PENDING, "p1"))
        val activity = openOrders()
        waitFor(activity, "DD002")
        longClick(activity, "DD001")
        AppScreen.click(activity, "DD002")
        AppScreen.click(activity, "打印")
        clickExact(activity, "auto_l10n_dbaaabe2da67")
        // The page handed to the system print service holds both orders; the selection is done with.
        waitUntil(activity) { PrintFrameworkRecord.lastPage.contains("王大田") && PrintFrameworkRecord.lastPage.contains("李小禾") }
        // Selection mode has ended once no text starts with `已选`.
        waitUntil(activity) { AppScreen.texts(activity).none { it.startsWith("已选") } }
    }
}

class OrderBackupJobsTest : OrderJobs() {
    @Test
    fun ordersAreBackedUpToAZipAndRestoredFromIt() = runBlocking {
        OrderRepository.addOrder(order("o1", "DD001", "王大田", "前进村", OrderStatus.PENDING, "p1"))
        val activity = openOrders()
        waitFor(activity, "DD001")
        AppScreen.click(activity, "备份")
        AppScreen.click(activity, "备份订单")
        var chooser: Intent? = null
        // `nextStartedActivity` consumes the intent it returns, so the first non-null value is
        // kept in `chooser`.
        waitUntil(activity) { chooser = shadowOf(activity).nextStartedActivity; chooser != null }
        // The chooser wraps the share intent in `EXTRA_INTENT`, and that inner intent's
        // `EXTRA_STREAM` is the zip's Uri.
        val zip = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val entries = java.util.zip.ZipInputStream(activity.contentResolver.openInputStream(zip)!!).use { input ->
            generateSequence { input.nextEntry?.name }.toList()
        }
        assertTrue(entries.isNotEmpty())

        AppScreen.click(activity, "从备份恢复订单")
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Restores from the same zip just written.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(zip))
        // A successful restore closes the dialog; the order is still listed.
        waitUntil(activity) { AppScreen.texts(activity).none { it == "订单备份" } }
        waitFor(activity, "DD001")
    }
}

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
@Config(shadows = [LoadingWebView::class, CountingPdfDocument::class])
class OrderDetailMenuJobsTest : OrderJobs() {
    @Test
    fun restockSnapshotOperationLogAndPdfFromTheHeaderMenus() = runBlocking {
        val product = ProductRepository.createProduct("复合肥", 150.0, "袋", ProductCategory.FERTILIZER, 20.0)
        OrderRepository.addOrder(order("o1", "DD001", "王大田", "前进村", OrderStatus.COMPLETED, product.id))
        check(ApiSyncService.syncSingleOrder(OrderRepository.getOrderById("o1")!!, useOrderDataDirectly = true).success)
        val activity = openDetail("DD001")

        fromMoreMenu(activity, "退货入库")
        // Clicking the shown `0` turns the line's quantity into an editable field.
        clickExact(activity, "0") // the line's quantity opens for typing
        // The field is found by its current text `0` and set to 2 through `SetText`.
        nodes(activity).first {
            it.config.getOrNull(SemanticsActions.SetText) != null && it.config.getOrNull(SemanticsProperties.EditableText)?.text == "0"
        }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("2"))
        AppScreen.settle()
        AppScreen.click(activity, "确认补货")
        waitUntil(activity) { OrderRepository.getOrderById("o1")!!.restockRecords.isNotEmpty() }
        // The restock sends the completed order back to PENDING.
        assertEquals(OrderStatus.PENDING, OrderRepository.getOrderById("o1")!!.status)

        fromMoreMenu(activity, "订单快照")
        AppScreen.click(activity, "保存快照")
        waitFor(activity, "手动保存")
        assertTrue(OrderRepository.getOrderById("o1")!!.snapshots.any { it.reason == "手动保存" })
        waitUntil(activity) {
            // `details` is a JSON string on the server; the snapshot reason is searched in its
            // `snapshots` array.
            serverOrder("o1")?.let { JSONObject(it.getString("details")).getJSONArray("snapshots").toString().contains("手动保存") } == true
        }
        @Suppress("DEPRECATION")
        org.robolectric.shadows.ShadowDialog.getShownDialogs().last { it.isShowing }.onBackPressed()
        AppScreen.settle()

        fromMoreMenu(activity, "操作日志")
        waitFor(activity, "操作记录")
        // The log must hold entries, since the restock and the snapshot have already happened.
        assertTrue(AppScreen.texts(activity).none { it == "暂无操作记录" })
        @Suppress("DEPRECATION")
        org.robolectric.shadows.ShadowDialog.getShownDialogs().last { it.isShowing }.onBackPressed()

        // The print menu shares the order as a PDF and saves it to a document the user picks.
        fromMoreMenu(activity, "分享 PDF", button = 2)
        var sent: Intent? = null
        waitUntil(activity) { sent = shadowOf(activity).nextStartedActivity; sent != null }
        // The started intent may be a chooser wrapping the share intent or the share intent
        // itself; the stream Uri is read from whichever one carries it.
        val shared = (sent!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: sent!!)
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // A PDF file starts with the `%PDF` header.
        assertTrue(activity.contentResolver.openInputStream(shared)!!.use { String(it.readBytes()) }.startsWith("%PDF"))

        fromMoreMenu(activity, "保存 PDF", button = 2)
        val document = Uri.parse("content://com.android.externalstorage.documents/document/DD001.pdf")
        val saved = java.io.ByteArrayOutputStream()
        // Registered before the create-document request is answered, so the app's writes to this
        // Uri land in `saved`.
        shadowOf(activity.contentResolver).registerOutputStream(document, saved)
        val create = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(document))
        waitUntil(activity) { saved.toString().startsWith("%PDF") }
    }

    /**
     * Opens the header's more menu (its last icon button; [button] 2 is the print menu) and picks
     * [item]. The menu's popup is run task by task: with it open the main looper's clock never
     * settles under Robolectric.
     */
    private fun fromMoreMenu(activity: Activity, item: String, button: Int = 3) {
        waitFor(activity, "订单详情")
        // Button 3 by default, the more menu; 2 is the print menu.
        headerButtons(activity)[button].config[SemanticsActions.OnClick].action!!.invoke()
        val looper = shadowOf(android.os.Looper.getMainLooper())
        // Popups are windows of their own, outside the activity's and the dialogs'.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val windows = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        // Up to 400 rounds. Each round lays out all roots, searches them for the item, and
        // otherwise runs a single main-looper task.
        repeat(400) {
            val roots = windows.toList().flatMap(::composeRoots)
            roots.forEach { it.measureAndLayoutForTest() }
            fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
            val node = roots.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }.firstOrNull { shows(it, item) }
            if (node != null) {
                actionable(node, SemanticsActions.OnClick)!!.config[SemanticsActions.OnClick].action!!.invoke()
                AppScreen.settle()
                return
            }
            if (!looper.isIdle) looper.runOneTask()
        }
        // Reached when 400 rounds pass without the item appearing.
        throw AssertionError("the menu never showed \"$item\"")
    }
}
