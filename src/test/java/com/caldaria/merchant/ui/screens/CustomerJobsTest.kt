/*
 * Drives the customer screens of the signed-in app under Robolectric and checks both the local
 * repositories and what the StubServer holds. Each test gets fresh setup: frames paused, the app
 * started, its own server, and a sign-in against that server. It then opens a route through
 * SignedInRoutes.open, whose optional block seeds data. Pushes reach the server some time after a
 * local change, so server items read with pulledItem are polled through waitUntil rather than
 * asserted once. File and image pickers are answered by pickResult with a file Uri.
 */
package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.R
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.stubserver.StubServer
import com.caldaria.merchant.ui.screens.SignedInRoutes.clickDescribed
import com.caldaria.merchant.ui.screens.SignedInRoutes.clickNode
import com.caldaria.merchant.ui.screens.SignedInRoutes.menu
import com.caldaria.merchant.ui.screens.SignedInRoutes.open
import com.caldaria.merchant.ui.screens.SignedInRoutes.pulledItem
import com.caldaria.merchant.ui.screens.SignedInRoutes.waitUntil
import com.caldaria.merchant.utils.FileShareHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Customer jobs from the customer routes, signed in against the stand-in server. Customers are added
 * once open has let MainActivity's foreground pull land: the pull makes the server's list the shop's
 * customers (CustomerRepository.replaceCustomersForShop), so a customer added before it and not yet
 * pushed (addCustomer pushes after a 2 s pause) is dropped, and its push then finds no customer.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h1400dp-xhdpi")
class CustomerJobsTest {
    /**
     * Created in signIn and stopped in stop, so each test talks to its own server and no server
     * data carries over between tests.
     */
    private lateinit var server: StubServer

    @Before
    fun signIn() {
        AppScreen.pauseFrames()
        TestApp.start()
        // The server has to be running before signIn, which is pointed at it.
        server = StubServer().start(0)
        runBlocking { TestApp.signIn(server, "13800000162") }
    }

    @After
    fun stop() {
        // Teardown runs in reverse of setup: the routes close while the app is still up, and the
        // server stops last.
        SignedInRoutes.close()
        TestApp.stop()
        server.stop()
    }

    @Test
    fun aCustomerIsAddedOnlyWithANameThenEditedAndDeletedOnTheServer() {
        // Opened with no seeding block, so the foreground pull has already landed by the time the
        // form adds the customer, and that customer survives it.
        val activity = open("customers")
        AppScreen.click(activity, "新增客户")
        // Saving the empty form first must show the name-required message and add nothing.
        AppScreen.click(activity, "保存")
        AppScreen.waitFor(activity, "客户名称不能为空")
        AppScreen.type(activity, "客户姓名", "王大田")
        AppScreen.type(activity, "联系电话", "13900000001")
        AppScreen.type(activity, "地址", "前进村")
        AppScreen.click(activity, "保存")
        // The local save is awaited before the id is read, and single() also asserts that it is
        // the only customer.
        waitUntil(activity) { CustomerRepository.getAllCustomers().any { it.name == "王大田" } }
        val id = CustomerRepository.getAllCustomers().single().id
        // The same id is used for every later server check, so an edit or delete that created a
        // second item would not satisfy these waits.
        waitUntil(activity) { pulledItem(server, "customers", id) != null }

        AppScreen.waitFor(activity, "王大田")
        // The edit control is an icon found by its description, not by visible text.
        clickDescribed(activity, "编辑")
        AppScreen.type(activity, "客户姓名", "王大田二")
        AppScreen.click(activity, "保存修改")
        waitUntil(activity) { pulledItem(server, "customers", id)?.optString("name") == "王大田二" }

        // The first click is the icon described 删除, and the second is the confirmation dialog's
        // button with that text.
        clickDescribed(activity, "删除")
        AppScreen.click(activity, "删除")
        // A server delete keeps the item and sets isDeleted, so pulledItem still finds it; locally
        // the customer is gone by both list and id.
        waitUntil(activity) { pulledItem(server, "customers", id)?.optBoolean("isDeleted") == true }
        assertTrue(CustomerRepository.getAllCustomers().none { it.id == id })
        assertEquals(null, CustomerRepository.getCustomerById(id))
    }

    @Test
    fun aCustomersDetailShowsTheirOrdersAndExportsThemToAnXlsxReport() {
        // The block seeds c1 and an order for it before the detail route for c1 is shown.
        val activity = open("customer_detail/c1") {
            CustomerRepository.addCustomer(Customer(id = "c1", name = "李小禾", phone = "13900000002", address = "红星村"))
            OrderRepository.addOrder(
                Order(
                    id = "o1", orderNumber = "DD001", customerId = "c1", customerName = "李小禾", customerPhone = "", address = "红星村",
                    items = listOf(OrderItem("o1-1", "p1", "复合肥", price = 150.0, quantity = 2.0, unit = "袋")),
                    totalAmount = 300.0, status = OrderStatus.PENDING, createdAt = System.currentTimeMillis()
                )
            )
        }
        AppScreen.waitFor(activity, "DD001")
        // The order total 150.0 × 2.0 = 300.0 must show as ¥300.00, with two decimals.
        assertTrue(AppScreen.texts(activity).contains("¥300.00"))

        val report = File(TestApp.app.cacheDir, "report.xlsx")
        menu(activity, "导出报表")
        // The export asks for a target document; answering with this file's Uri makes the app
        // write the workbook into it.
        pickResult(activity, Uri.fromFile(report))
        waitUntil(activity) { ShadowToast.getTextOfLatestToast() == "报表已导出" }
        // Every cell of the 订单明细 sheet is read as a string, and the rows go into the failure
        // message so a miss shows what was written.
        val orderRows = XSSFWorkbook(report.inputStream()).use { book -> book.getSheet("订单明细").map { row -> row.map { it.toString() } } }
        assertTrue(orderRows.toString(), orderRows.any { "DD001" in it })

        menu(activity, "分享报表")
        lateinit var share: Intent
        // The intent is kept inside the wait, because Robolectric's nextStartedActivity removes
        // the intent it returns, so a second read would not see it.
        waitUntil(activity) { shadowOf(activity).nextStartedActivity?.also { share = it } != null }
        assertEquals(Intent.ACTION_SEND to FileShareHelper.XLSX_MIME, share.action to share.type)
    }

    @Test
    fun onlyTheCustomersWithoutOrdersAreSelectedAndDeletedOnTheServer() {
        // c1 gets an order and c2 has none, which decides which of the two counts as deletable.
        val activity = open("customers") {
            CustomerRepository.addCustomer(Customer(id = "c1", name = "王大田", phone = "13900000001", address = "前进村"))
            CustomerRepository.addCustomer(Customer(id = "c2", name = "李小禾", phone = "13900000002", address = "红星村"))
            OrderRepository.addOrder(
                Order(
                    id = "o1", orderNumber = "DD001", customerId = "c1", customerName = "王大田", customerPhone = "", address = "前进村",
                    items = listOf(OrderItem("o1-1", "p1", "复合肥", price = 150.0, quantity = 2.0, unit = "袋")),
                    totalAmount = 300.0, status = OrderStatus.PENDING, createdAt = System.currentTimeMillis()
                )
            )
        }
        // c2 must be on the server before the batch delete, so the later wait sees its isDeleted
        // flag change.
        waitUntil(activity) { pulledItem(server, "customers", "c2") != null }
        menu(activity, "批量选择")
        // Selecting only deletable customers picks c2 alone, since c1 has an order, hence 已选 1.
        AppScreen.click(activity, activity.getString(R.string.customer_batch_select_deletable))
        AppScreen.waitFor(activity, "已选 1")
        // The select button's label holds "删除" too: the header's and the dialog's button are found by their whole text.
        repeat(2) { clickNode(activity) { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "删除" } == true } }
        waitUntil(activity) { pulledItem(server, "customers", "c2")?.optBoolean("isDeleted") == true }
        // c1 stays local with its order, and it is the only customer left.
        assertEquals(listOf("c1"), CustomerRepository.getAllCustomers().map { it.id })
    }

    @Test
    fun aDeletedCustomersQueuedPushMarksThemDeletedOnTheServer() {
        val activity = open("customers") {
            CustomerRepository.addCustomer(Customer(id = "d1", name = "周小满", phone = "13900000004", address = "新华村"))
        }
        waitUntil(activity) { pulledItem(server, "customers", "d1") != null }
        // This deletes through the repository with no UI, so only the push queued by
        // deleteCustomer can set the flag on the server; the call returns true here.
        assertTrue(CustomerRepository.deleteCustomer("d1"))
        waitUntil(activity) { pulledItem(server, "customers", "d1")?.optBoolean("isDeleted") == true }
    }

    @Test
    fun theListIsSearchedByNameOrPhoneAndTheRecentStripOpensACustomerWithAnOrder() {
        val activity = open("customer_list") {
            // With syncToCloud = false these customers are not pushed; this test checks only the
            // screen and navigation.
            CustomerRepository.addCustomer(Customer(id = "c1", name = "王大田", phone = "13900000001", address = "前进村"), syncToCloud = false)
            CustomerRepository.addCustomer(Customer(id = "c2", name = "李小禾", phone = "13900000002", address = "红星村"), syncToCloud = false)
            OrderRepository.addOrder(
                Order(
                    id = "o1", orderNumber = "DD001", customerId = "c2", customerName = "李小禾", customerPhone = "", address = "红星村",
                    items = listOf(OrderItem("o1-1", "p1", "复合肥", price = 150.0, quantity = 2.0, unit = "袋")),
                    totalAmount = 300.0, status = OrderStatus.PENDING, createdAt = System.currentTimeMillis()
                )
            )
        }
        AppScreen.waitFor(activity, "最近客户")
        // The item right after the 最近客户 header must be 李小禾, the one customer with an order.
        assertEquals(listOf("最近客户", "李小禾"), AppScreen.texts(activity).let { it.subList(it.indexOf("最近客户"), it.indexOf("最近客户") + 2) })
        AppScreen.click(activity, "李小禾")
        // Tapping the recent customer navigates to a route whose customerId argument is c2.
        waitUntil(activity) { SignedInRoutes.navController.currentBackStackEntry?.arguments?.getString("customerId") == "c2" }

        // After popping back to the list, the settle lets the list recompose before the search
        // field is typed into.
        SignedInRoutes.navController.popBackStack()
        AppScreen.settle()
        AppScreen.type(activity, "搜索客户姓名或电话", "0001")
        // 0001 occurs in 13900000001 but not in 13900000002, so only 王大田 matches and 李小禾 must
        // disappear.
        waitUntil(activity) { AppScreen.texts(activity).let { "王大田" in it && "李小禾" !in it } }
    }

    @Test
    fun customersAreImportedFromAnXlsxFileAndReachTheServer() {
        val file = File(TestApp.app.cacheDir, "customers.xlsx")
        XSSFWorkbook().use { book ->
            val sheet = book.createSheet("客户数据")
            // Row 0 is the header and row 1 is one customer; every cell is written as a string.
            listOf(listOf("ID", "姓名", "电话", "地址"), listOf("", "赵春耕", "13900000003", "东风村")).forEachIndexed { r, cells ->
                sheet.createRow(r).let { row -> cells.forEachIndexed { c, v -> row.createCell(c).setCellValue(v) } }
            }
            file.outputStream().use(book::write)
        }
        // No seeding block is given, so the import is the only source of this customer.
        val activity = open("customers")
        menu(activity, "导入Excel")
        pickResult(activity, Uri.fromFile(file))
        AppScreen.waitFor(activity, "赵春耕")
        val id = CustomerRepository.getAllCustomers().single { it.name == "赵春耕" }.id
        // The server copy must carry the phone from the sheet, which shows that the imported
        // customer was pushed with its fields.
        waitUntil(activity) { pulledItem(server, "customers", id)?.optString("phone") == "13900000003" }
    }

    @Test
    fun aPhotoInWhichTheAiFindsNoCustomerShowsWhy() {
        val photo = File(TestApp.app.cacheDir, "list.png")
        // A blank 40×40 ARGB PNG gives recognition a valid image with nothing in it.
        photo.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = open("customers")
        menu(activity, activity.getString(R.string.customer_ai_import))
        AppScreen.click(activity, activity.getString(R.string.customer_ai_pick_gallery))
        // The gallery picker is answered with the photo before recognition is started.
        pickResult(activity, Uri.fromFile(photo))
        AppScreen.click(activity, activity.getString(R.string.customer_ai_recognize))
        AppScreen.waitFor(activity, "没有识别到可导入的客户")
        // The failed recognition must leave the customer list empty.
        assertTrue(CustomerRepository.getAllCustomers().isEmpty())
    }

    @Test
    fun aCustomersVipRatesAreTurnedOnAndSavedOnTheServer() {
        val activity = open("customer_detail/c1") {
            CustomerRepository.addCustomer(Customer(id = "c1", name = "李小禾", phone = "13900000002", address = "红星村"), syncToCloud = false)
        }
        menu(activity, activity.getString(R.string.customer_vip_settings))
        // The dialog reloads the shop's rates from the server as it opens, which resets its fields.
        AppScreen.settle(10)
        // Clicks the first node that has a toggleable state. It runs after the settle above so
        // that the reload does not reset it.
        clickNode(activity) { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        // The 92 typed for VIP1 must be stored as the rate 0.92.
        AppScreen.type(activity, "VIP1", "92")
        AppScreen.click(activity, activity.getString(R.string.save))
        waitUntil(activity) { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.customer_vip_saved) }
        // The rates are read straight from the server with the app's own client and bearer token,
        // so the check does not depend on any local copy.
        val saved = Request.Builder().url(server.baseUrl() + "/api/customers/vip-settings")
            .header("Authorization", "Bearer ${ApiConfig.accessToken}").build()
            .let { ApiConfig.httpClient.newCall(it).execute().use { response -> JSONObject(response.body!!.string()) } }
        assertEquals(true to 0.92, saved.getBoolean("enabled") to saved.getDouble("vip1Rate"))
    }

    /** Answers the picker the page started with [uri]. */
    private fun pickResult(activity: Activity, uri: Uri) {
        // The picker must already have been started by the page, because this takes the pending
        // request for a result.
        val picker = shadowOf(activity).nextStartedActivityForResult
        // RESULT_OK with the Uri as the data intent is the same result shape that a document or
        // image picker returns.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The answered picker leaves the started activities too, so a later wait sees only what starts next.
        shadowOf(activity).clearNextStartedActivities()
        // The settle lets the page handle the result before the caller goes on.
        AppScreen.settle()
    }
}
