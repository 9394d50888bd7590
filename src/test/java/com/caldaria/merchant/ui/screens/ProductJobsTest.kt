/*
 * Exercises product, stock, expiry and purchase-document screens through mainNavGraph while
 * TestApp.SignedIn provides a StubServer and a signed-in user per test. Most tests build state
 * through the repositories, open a route with open or openOnOwnClock, drive the UI, then poll with
 * until or SignedInRoutes.waitUntil until the local repositories or the server's sync pull show
 * the expected result. nav is assigned inside the composed content, so it must be composed before
 * any navigate call. Screens whose dialogs keep Compose from idling run on the main thread's own
 * clock or have their frame clock stepped by hand.
 */
package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.format.DateFormat
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.R
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.openOnOwnClock
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.PaymentMethod
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.SimpleStockManager
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.data.repository.WarehouseRepository
import com.caldaria.merchant.ui.components.product.formatBatchDate
import com.caldaria.merchant.ui.navigation.mainNavGraph
import com.caldaria.merchant.ui.theme.CaldaRiaTheme
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Product and stock jobs on the app's own routes (MainNavGraph), signed in against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w392dp-h1400dp")
class ProductJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * order = 1 puts this rule inside the compose rule, whose default order is lower, so sign-in
     * starts after the compose rule and ends before it.
     */
    @get:Rule(order = 1)
    val signedIn = TestApp.SignedIn("13800000151")
    /**
     * A getter, so each use reads the server from the rule at that moment.
     */
    private val server get() = signedIn.server
    /**
     * Assigned in the composed content by open and the openOnOwnClock lambdas; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var nav: NavHostController

    @Test
    fun aProductIsEditedAndDeletedFromItsScreens() {
        // Adding runs through the add screen in the photo test below.
        val id = ProductRepository.createProduct("复合肥", 120.0, "袋", ProductCategory.FERTILIZER, 0.0).id
        open("product_management")
        // Waits until the pull returns the product at 120.0, so the later 130.0 reflects the edit
        // and not the creation.
        until { cloudProduct(id)?.optDouble("price") == 120.0 }

        compose.runOnIdle { nav.navigate("product_edit/$id") }
        // The form shows the price with two decimals, so 120.0 appears as 120.00 once the product
        // is loaded.
        until { compose.onAllNodes(hasSetTextAction() and hasText("120.00")).fetchSemanticsNodes().isNotEmpty() }
        // hasText also matches a field's label, so the price field is found by Price; replacement
        // clears the old value instead of appending.
        compose.onNode(hasSetTextAction() and hasText("Price")).performTextReplacement("130")
        // performScrollTo brings the button on screen first, as the form may be taller than the
        // window.
        compose.onNodeWithText("SAVE").performScrollTo().performClick()
        until { nav.currentDestination?.route == "product_management" }
        until { cloudProduct(id)?.optDouble("price") == 130.0 }

        // A long press on the list item asks before deleting.
        compose.onNodeWithText("复合肥").performTouchInput { longClick() }
        // The button labelled by this resource confirms the delete.
        compose.onNodeWithText(string(R.string.auto_l10n_ec20e5d6afee)).performClick()
        until { compose.onAllNodesWithText("复合肥").fetchSemanticsNodes().isEmpty() }
        // The product stays in the pull and is marked isDeleted; optBoolean can only be true on a
        // found object.
        until { cloudProduct(id)?.optBoolean("isDeleted") == true }
    }

    @Test
    fun aProductIsSavedOnADeviceThatWritesDecimalCommas() {
        val id = ProductRepository.createProduct("复合肥", 120.0, "袋", ProductCategory.FERTILIZER, 0.0).id
        val deviceLocale = Locale.getDefault()
        // Locale.GERMANY writes decimals with a comma, as in 130,5; it is set before the screen is
        // composed so its formatting and parsing use it.
        Locale.setDefault(Locale.GERMANY)
        try {
            open("product_management")
            compose.runOnIdle { nav.navigate("product_edit/$id") }
            // The name reads the same in any locale, so it signals the loaded form where the price
            // text would not.
            until { compose.onAllNodes(hasSetTextAction() and hasText("复合肥")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction() and hasText("Price")).performTextReplacement("130")
            compose.onNodeWithText("SAVE").performScrollTo().performClick()
            until { nav.currentDestination?.route == "product_management" }
            // Delta 0.0 requires exactly 130.0.
            assertEquals(130.0, ProductRepository.getProductById(id)!!.price, 0.0)
        } finally {
            // Restored in finally, so a failing step does not leave later tests running with the
            // German locale.
            Locale.setDefault(deviceLocale)
        }
    }

    @Test
    fun aProductPhotoTheAiFindsNothingInKeepsTheTypedFormWhichIsSavedWithThePhoto() {
        // A 40 × 40 PNG in the app's cache gives the picker result a real file to read.
        val photo = File(TestApp.app.cacheDir, "bag.png")
        photo.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The recognition toasts after its network call: the screen runs on the main thread's own clock, as in the app.
        val activity = openOnOwnClock { nav = rememberNavController(); NavHost(nav, "product_management") { mainNavGraph(nav) } }
        // The add screen opens from the list's icon described 新增商品.
        SignedInRoutes.clickDescribed(activity, "新增商品")
        AppScreen.type(activity, string(R.string.add_product_name_hint), "复合肥")
        AppScreen.click(activity, string(R.string.product_image))
        AppScreen.click(activity, "Choose from Gallery")
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The gallery choice must have launched an ACTION_GET_CONTENT picker.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // The result is fed back as if a picture had been chosen, pointing at the file written
        // above.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        AppScreen.settle()

        // The stand-in AI recognises nothing: the screen shows the service's reason, and what was typed stays.
        AppScreen.click(activity, "AI 识别")
        // Polls until the failure toast appears, since it shows only after the recognition request
        // returns.
        SignedInRoutes.waitUntil(activity) { ShadowToast.getTextOfLatestToast()?.startsWith("识别失败：") == true }
        // The reason, with the toast prefix removed, must be one of the screen's texts; those
        // texts are printed when it is not.
        assertTrue(AppScreen.texts(activity).toString(), ShadowToast.getTextOfLatestToast().removePrefix("识别失败：") in AppScreen.texts(activity))
        assertTrue("复合肥" in AppScreen.texts(activity))

        // The price field is found by its ¥ text.
        AppScreen.type(activity, "¥", "120")
        AppScreen.click(activity, string(R.string.save))
        SignedInRoutes.waitUntil(activity) { nav.currentDestination?.route == "product_management" }
        // single fails if the save stored no product of that name or more than one.
        val product = ProductRepository.getAllProducts().single { it.name == "复合肥" }
        assertTrue(product.imageUri != null)
        SignedInRoutes.waitUntil(activity) { cloudProduct(product.id)?.optDouble("price") == 120.0 }

        // The free plan takes five products: with five on the server the sixth is refused.
        val seeded = (1..4).map { ProductRepository.createProduct("种子$it", 10.0, "袋", ProductCategory.SEED, 0.0).id }
        // Waits until all four are on the server, where the count that refuses the sixth is kept.
        SignedInRoutes.waitUntil(activity) { seeded.all { cloudProduct(it) != null } }
        SignedInRoutes.clickDescribed(activity, "新增商品")
        AppScreen.type(activity, string(R.string.add_product_name_hint), "尿素")
        AppScreen.type(activity, "¥", "90")
        AppScreen.click(activity, string(R.string.save))
        AppScreen.waitFor(activity, "免费版最多可创建5个")
        // The refused product is not kept locally either.
        assertTrue(ProductRepository.getAllProducts().none { it.name == "尿素" })
    }

    @Test
    fun theProductListIsSearchedAndWhatItShowsIsExportedToExcel() {
        // Distinct names, so the search term 玉米 matches only the second product.
        ProductRepository.createProduct("复合肥", 120.0, "袋", ProductCategory.FERTILIZER, 10.0)
        ProductRepository.createProduct("玉米种子", 25.0, "袋", ProductCategory.SEED, 5.0)
        open("product_management")
        compose.onNodeWithTag("product_search").performTextInput("玉米")
        compose.onNodeWithText("玉米种子").assertExists()
        assertTrue(compose.onAllNodesWithText("复合肥").fetchSemanticsNodes().isEmpty())

        // The unlabelled menu button sits beside "新增商品" in the top bar.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasContentDescription("新增商品")) and !hasContentDescription("新增商品"))
            .onLast().performClick()
        // The export asks where to save through ACTION_CREATE_DOCUMENT; the test answers with a
        // file in the cache.
        compose.onNodeWithText("导出 Excel").performClick()
        val file = File(compose.activity.cacheDir, "products.xlsx")
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        shadowOf(compose.activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // settle lets the export write to the returned Uri before the workbook is read.
        settle()

        // Every cell of the first sheet as text; use closes the workbook afterwards.
        val cells = XSSFWorkbook(file).use { book -> book.getSheetAt(0).flatMap { row -> row.map { it.toString() } } }
        // The export follows the search: the matching product is present and the filtered-out one
        // absent.
        assertTrue(cells.toString(), "玉米种子" in cells)
        assertTrue(cells.toString(), "复合肥" !in cells)
    }

    @Test
    fun aStockRecordIsReversedFromTheHistoryWhichIsExportedAsCsv() {
        // Synced at stock 0, then +5 from an expected 0, giving stock 5 and one stock record.
        val product = syncedProduct("钾肥", 0)
        adjust(product, StockOperationType.INCREMENT, 5, 0)
        open("inventory")
        compose.onNodeWithText("钾肥").performClick()
        // The profile_delete text and then the confirm_reversal control reverse the +5.
        compose.onNodeWithText(string(R.string.profile_delete)).performClick()
        compose.onNodeWithTag("confirm_reversal").performClick()
        // The reversal adds a second record rather than removing the first: stock returns to 0 and
        // the record count becomes 2.
        until { ProductRepository.getProductById(product.id)?.stock == 0 }
        until { StockRepository.getRecordsByProductId(product.id).size == 2 }

        compose.runOnIdle { nav.navigate("product_detail/${product.id}") }
        settle()
        compose.onNodeWithText(string(R.string.product_history_export)).performScrollTo().performClick()
        // The export shares the file: the started activity is a chooser wrapping the ACTION_SEND
        // intent in EXTRA_INTENT.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // EXTRA_STREAM holds a file Uri here, so its path is read directly.
        val csv = File(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!).readText()
        // One CSV line per record names the product: the +5 and its reversal.
        assertEquals(csv, 2, csv.lines().count { it.contains("钾肥") })
    }

    @Test
    fun theStockReportFiltersLowAndOutOfStockProducts() {
        // Stocks 50, 5 and 0; the assertions expect 5 to count as low, 0 as out of stock and 50 as
        // neither.
        ProductRepository.createProduct("复合肥", 120.0, "袋", ProductCategory.FERTILIZER, 50.0)
        ProductRepository.createProduct("尿素", 90.0, "袋", ProductCategory.FERTILIZER, 5.0)
        ProductRepository.createProduct("钾肥", 110.0, "袋", ProductCategory.FERTILIZER, 0.0)
        open("stock_report")
        compose.onNodeWithTag("low_stock_only").performClick()
        // shows maps each name to whether any node has that exact text; after the low-stock toggle
        // only 尿素 is left.
        assertEquals(listOf(false, true, false), listOf("复合肥", "尿素", "钾肥").map(::shows))
        compose.onNodeWithTag("out_of_stock_only").performClick()
        // After the out-of-stock toggle only 钾肥, at 0, is left.
        assertEquals(listOf(false, false, true), listOf("复合肥", "尿素", "钾肥").map(::shows))
    }

    @Test
    fun aProductShowsItsSalesRecordsAndItsStockFlow() {
        val product = syncedProduct("玉米种子", 0)
        adjust(product, StockOperationType.INCREMENT, 5, 0)
        // +5 from 0, then -2 from an expected 5, leaves 3 and two records.
        adjust(product, StockOperationType.DECREMENT, 2, 5)
        // An order for 4.0 of the product gives it a sales record under DD20260001.
        OrderRepository.createOrder(
            "s-o1", "DD20260001", "王大田", "13900000000", "前进村",
            listOf(OrderItem("s-i1", product.id, "玉米种子", 25.0, 4.0, "袋")), 0.0, PaymentMethod.CASH
        )
        open("product_detail/${product.id}")
        compose.onNodeWithText("销售记录").performScrollTo().performClick()
        compose.onNodeWithText("DD20260001").assertExists()

        compose.onNodeWithText("库存流水").performScrollTo().performClick()
        // currentDestination.route is the route pattern, with {productId} unfilled.
        until { nav.currentDestination?.route == "product_stock_flow/{productId}" }
        compose.onNodeWithText("+5袋").assertExists()
        compose.onNodeWithText("-2袋").assertExists()
        // 5 → 3 is the decrement's before and after quantity.
        compose.onNodeWithText("5 → 3").assertExists()
    }

    @Test
    fun severalProductsAreAdjustedAtOnceAndOneShortProductStopsTheOutbound() {
        val corn = syncedProduct("玉米种子", 0)
        adjust(corn, StockOperationType.INCREMENT, 10, 0)
        val wheat = syncedProduct("小麦种子", 0)
        // Corn at 10 and wheat at 4: an outbound of 5 fits corn but not wheat.
        adjust(wheat, StockOperationType.INCREMENT, 4, 0)
        open("product_detail/${corn.id}")
        compose.onNodeWithText("批量出入库").performScrollTo().performClick()
        // The two dialogs never let Compose idle under Robolectric: they are driven through their
        // semantics (AppScreen) while the test's frame clock is moved on by hand.
        val activity = compose.activity
        val confirm = string(R.string.product_button_confirm)
        val quantity = string(R.string.product_batch_quantity)
        // Each step runs the action, then moves the test clock 5 × 100 ms, settling one pass after
        // each move, since waiting for idle never returns here.
        fun step(action: () -> Unit) {
            action()
            repeat(5) { compose.mainClock.advanceTimeBy(100); AppScreen.settle(1) }
        }
        step {}
        step { AppScreen.click(activity, "小麦种子") }
        step { AppScreen.click(activity, confirm) }
        // The - control picks the outbound direction.
        step { AppScreen.click(activity, "-") }
        step { AppScreen.type(activity, quantity, "5") }
        step { AppScreen.type(activity, string(R.string.reason), "盘点") }
        step { AppScreen.click(activity, confirm) }
        // 5 exceeds wheat's 4, so the insufficient-stock message shows and nothing is saved yet.
        assertTrue(AppScreen.texts(activity).toString(), string(R.string.product_stock_insufficient) in AppScreen.texts(activity))

        // 3 fits both: 10 − 3 = 7 and 4 − 3 = 1, the stocks the loop below waits for.
        step { AppScreen.type(activity, quantity, "3") }
        step { AppScreen.click(activity, confirm) }
        // The save completes asynchronously; the loop steps the clock for up to 40 s of wall time
        // and fails with the current stocks if they never reach 7 and 1.
        val deadline = System.currentTimeMillis() + 40_000
        while (listOf(corn, wheat).map { ProductRepository.getProductById(it.id)?.stock } != listOf(7, 1)) {
            check(System.currentTimeMillis() < deadline) { "stock ${listOf(corn, wheat).map { ProductRepository.getProductById(it.id)?.stock }}" }
            step {}
        }
    }

    @Test
    fun legacyPurchaseDocumentsAreSearchedAndOneIsOpened() {
        // The documents are registered under the signed-in shop, so that shop's list returns them.
        val shopId = MerchantApplication.getCurrentShopId()!!
        // Two documents differing in number, supplier and product, each with one line of 10 ×
        // 120.0 = 1200.0.
        for ((id, number, supplier, product) in listOf(
            listOf("lp1", "JH-001", "丰收农资", "复合肥"), listOf("lp2", "JH-002", "绿源种业", "玉米种子")
        )) {
            server.addLegacyPurchase(
                shopId,
                """{"id":"$id","importBatchId":"IMP1","externalOrderNumber":"$number","supplierName":"$supplier","purchaseDate":1700000000000,
                "totalAmount":1200.0,"sourceStatus":"正常","sourceSystem":"HUITAIZHANG","items":[{"id":"$id-1","productName":"$product",
                "unitCost":120.0,"quantity":10.0,"unit":"袋","subtotal":1200.0,"sourceRowNumber":2}]}"""
            )
        }
        open("inventory")
        compose.onNodeWithText("历史进货单").performClick()
        // The list loads from the server, so both numbers are polled for.
        until { shows("JH-001") && shows("JH-002") }
        // Searching by supplier name leaves only JH-002.
        compose.onNodeWithTag("legacy_purchase_search").performTextInput("绿源")
        until { !shows("JH-001") }
        compose.onNodeWithText("JH-002").performClick()
        until { shows(string(R.string.legacy_purchase_no_inventory_effect)) }
        // Quantity shows one decimal plus the unit; cost and subtotal show two decimals.
        assertTrue(shows("10.0袋 × ¥120.00 = ¥1200.00"))
    }

    @Test
    fun theAddScreenRefusesAProductWithNoName() {
        val activity = openOnOwnClock { nav = rememberNavController(); NavHost(nav, "product_management") { mainNavGraph(nav) } }
        SignedInRoutes.clickDescribed(activity, "新增商品")
        // A price is typed but no name, so the name check alone refuses the save.
        AppScreen.type(activity, "¥", "120")
        AppScreen.click(activity, string(R.string.save))
        assertEquals(string(R.string.enter_product_name), ShadowToast.getTextOfLatestToast())
        assertTrue(ProductRepository.getAllProducts().isEmpty())
        // The server's pull holds no products either.
        assertEquals(0, SignedInRoutes.pulled(server, "products").length())
    }

    private fun open(route: String) {
        compose.setContent {
            CaldaRiaTheme {
                // nav is assigned during composition, so it exists only after setContent has
                // composed.
                nav = rememberNavController()
                // Routes with an argument are opened from the product list, as the app does.
                NavHost(nav, startDestination = if ('/' in route) "product_management" else route) { mainNavGraph(nav) }
            }
        }
        // The first settle composes the start destination before the NavHost is asked to navigate.
        settle()
        if ('/' in route) {
            // navigate runs on the UI thread through runOnIdle; another settle then composes the
            // target route.
            compose.runOnIdle { nav.navigate(route) }
            settle()
        }
    }

    private fun syncedProduct(name: String, stock: Int): Product {
        // Price 25.0 and category SEED; the stock is passed as a Double.
        val product = ProductRepository.createProduct(name, 25.0, "袋", ProductCategory.SEED, stock.toDouble())
        // The stored copy is synced at once, and check fails the test unless the upload succeeds,
        // so later steps start with the product on the server.
        check(runBlocking { ApiSyncService.syncSingleProduct(ProductRepository.getProductById(product.id)!!) }.success)
        return product
    }

    /**
     * expected is the stock the change starts from: 0 for the first +5, then 5 for a -2 after it.
     */
    private fun adjust(product: Product, type: StockOperationType, quantity: Int, expected: Int) {
        val result = runBlocking {
            SimpleStockManager.adjustManualStockAtomically(
                productId = product.id, operationType = type, quantity = quantity, expectedStock = expected, reason = "盘点"
            )
        }
        // A failed adjustment throws IllegalStateException carrying the manager's message.
        check(result.success) { result.message }
    }

    /**
     * True when at least one node has exactly this text.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun string(id: Int) = compose.activity.getString(id)

    /**
     * Posts an empty JSON body to the server's sync pull and returns the product with this id, or
     * null while it is not there, which is what the until polls wait on.
     */
    private fun cloudProduct(id: String): JSONObject? {
        val request = Request.Builder().url(server.baseUrl() + "/api/sync/pull")
            .post("{}".toRequestBody("application/json".toMediaType())).build()
        // !! fails on a response with no body; a missing products array throws JSONException.
        val products = ApiConfig.httpClient.newCall(request).execute().use { JSONObject(it.body!!.string()) }.getJSONArray("products")
        return (0 until products.length()).map(products::getJSONObject).firstOrNull { it.optString("id") == id }
    }

    private fun settle() = AppScreen.settle(compose)

    private fun until(done: () -> Boolean) = AppScreen.until(compose, done)

    @Test
    fun twoStockInsOfASeedWithAShelfLifeShowTheirBatchesInTheExpiryList() {
        val product = syncedProduct("玉米种子", 0)
        // getOrThrow fails the test if the warehouse cannot be created.
        runBlocking { WarehouseRepository.create("主仓库", "前进村", "") }.getOrThrow()
        // The stock-in dialog never lets Compose idle: the page runs on the main thread's own clock.
        val page = openOnOwnClock { nav = rememberNavController(); NavHost(nav, "product_detail/${product.id}") { mainNavGraph(nav) } }
        // Matches a text entry equal to the given text, not containing it, so 入库 does not hit 采购入库
        // or 商品入库.
        val click = { text: String -> SignedInRoutes.clickNode(page) { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true } }
        // Bought on the first day of the month before last, with a shelf life of one month: expired.
        val bought = LocalDate.now().minusMonths(2).withDayOfMonth(1)
        // The locale's best pattern for year, full month, weekday and day gives the text the
        // picker day is clicked by.
        val boughtLabel = bought.format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(Locale.getDefault(), "yMMMMEEEEd")))
        repeat(2) { round ->
            click("入库")
            AppScreen.type(page, "入库数量", "5")
            click("采购入库")
            AppScreen.click(page, string(R.string.auto_l10n_14fc0c7d8bcc))
            // Two steps back reach the month of bought, two months before now.
            repeat(2) { SignedInRoutes.clickDescribed(page, string(androidx.compose.material3.R.string.m3c_date_picker_switch_to_previous_month)) }
            AppScreen.click(page, boughtLabel)
            AppScreen.click(page, string(R.string.confirm))
            // The one-month shelf life goes into the field this resource labels.
            AppScreen.type(page, string(R.string.auto_l10n_1f111c10a96a), "1")
            click("商品入库")
            // Each round adds 5, so round 0 waits for 5 and round 1 for 10, and also for 商品入库 to
            // leave the screen before the next round.
            SignedInRoutes.waitUntil(page) { ProductRepository.getProductById(product.id)?.stock == 5 * (round + 1) && "商品入库" !in AppScreen.texts(page) }
        }
        // Reads the batches from the server with the current access token.
        val batches = JSONObject(TestApp.call(server, "GET", "/api/inventory/batches", null, ApiConfig.accessToken))
            .getJSONArray("batches").let { a -> (0 until a.length()).map(a::getJSONObject) }
        val today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
        // Batch numbers carry the stock-in day as yyyyMMdd, not the purchase date, then a
        // four-digit sequence: 0001, then 0002.
        assertEquals(listOf("RK${today}0001", "RK${today}0002"), batches.map { it.getString("batchNumber") })

        nav.navigate("product_expiry")
        // The expected label formats batch 0's expiry with the same helper and string resource the
        // screen uses.
        val expiry = page.getString(R.string.expiry_dialog_expiry_date_fmt, formatBatchDate(batches[0].getLong("expiryDate")))
        // Both batches share that expiry, so the label must show exactly twice.
        SignedInRoutes.waitUntil(page) { AppScreen.texts(page).count { it == expiry } == 2 }
    }
}
