/*
 * Runs field-service cases through the app's screens and checks the local AgriServiceRepository,
 * ProductRepository stock and the StubServer's copy of each case. Setup and teardown give each
 * test its own app and server: the server is started before sign-in and stopped after the app.
 * Data is seeded inside open's block. Server copies of a case are read with pulledItem by the
 * case's id and polled with waitUntil, since pushes land later. The camera, share and location
 * paths are answered through Robolectric's shadows.
 */
package com.caldaria.merchant.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServiceProductUsage
import com.caldaria.merchant.data.model.AgriServiceRecord
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.repository.AgriServiceRepository
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.service.BaiduFieldLocationService
import com.caldaria.merchant.stubserver.StubServer
import com.caldaria.merchant.ui.screens.SignedInRoutes.open
import com.caldaria.merchant.ui.screens.SignedInRoutes.pulledItem
import com.caldaria.merchant.ui.screens.SignedInRoutes.waitUntil
import com.caldaria.merchant.ui.util.CountingPdfDocument
import com.caldaria.merchant.utils.AgriServiceAddressFormatter
import kotlinx.coroutines.runBlocking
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

/** Field-service jobs on the app's own routes, signed in against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h1400dp-xhdpi")
class FieldServiceJobsTest {
    /**
     * Created in signIn and stopped in stop, so no case carries over between tests.
     */
    private lateinit var server: StubServer

    @Before
    fun signIn() {
        AppScreen.pauseFrames()
        TestApp.start()
        server = StubServer().start(0)
        // Sign-in needs the server started on the line before, because it is pointed at it.
        runBlocking { TestApp.signIn(server, "13800000161") }
    }

    @After
    fun stop() {
        SignedInRoutes.close()
        TestApp.stop()
        server.stop()
    }

    /**
     * Routes keyed by customer c1 need that customer to exist before they render, so it is added
     * inside open's block.
     */
    private fun openWithCustomer(route: String) = open(route) {
        CustomerRepository.addCustomer(Customer(id = "c1", name = "王大田", phone = "13900000001", address = "前进村"))
    }

    @Test
    fun aFieldPhotoWithoutAFixShowsTheReasonTakesTheTypedAddressAndTheCaseReachesTheServer() {
        // Both permissions are granted up front, so no permission request interrupts the photo
        // flow.
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        val activity = openWithCustomer("agri_services/c1")
        AppScreen.click(activity, "新建服务")
        AppScreen.type(activity, "作物", "玉米")
        AppScreen.click(activity, "现场拍照")
        // The location stand-in never gives a fix: the confirmation shows Baidu's reason.
        AppScreen.waitFor(activity, "确认现场位置", 40)
        // The confirmation must show the hint the location service last recorded for its failure.
        assertTrue(BaiduFieldLocationService.lastFailureHint() in AppScreen.texts(activity))
        AppScreen.type(activity, "现场地址", "前进村东头三号地")
        AppScreen.click(activity, "拍照")
        // The photo button must start an IMAGE_CAPTURE request; it is answered with RESULT_OK and
        // no data intent.
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.action)
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        // The counter must read one photo before saving.
        AppScreen.waitFor(activity, "照片 1 张")
        AppScreen.click(activity, "保存")

        val case = AgriServiceRepository.getAllCases().single()
        val photo = case.records.single().photos.single()
        // The typed address is stored as AgriServiceAddressFormatter formats it, with the source
        // MANUAL_CORRECTED.
        assertEquals(AgriServiceAddressFormatter.format("前进村东头三号地") to "MANUAL_CORRECTED", photo.address to photo.addressSource)
        waitUntil(activity) { pulledItem(server, "agriServiceCases", case.id) != null }
    }

    @Test
    @Config(shadows = [CountingPdfDocument::class])
    fun aFollowUpIsAddedTheCaseSharedAsPdfAndDeletedOnTheServer() {
        lateinit var caseId: String
        val activity = open("customers") {
            // createCase returns the stored case, and its id is used for every server lookup
            // below.
            caseId = AgriServiceRepository.createCase(
                AgriServiceCase(id = "", customerId = "c1", customerName = "王大田", cropName = "小麦", issueType = "虫害", title = "小麦 · 虫害")
            ).id
        }
        // The customers tab's menu opens every customer's cases.
        SignedInRoutes.menu(activity, "农事服务")
        AppScreen.click(activity, "小麦 · 虫害")
        AppScreen.click(activity, "添加回访")
        AppScreen.type(activity, "现场情况", "蚜虫减少")
        AppScreen.click(activity, "保存")
        // The follow-up's text can sit anywhere in the case's JSON, so the whole object is
        // searched as a string.
        waitUntil(activity) { pulledItem(server, "agriServiceCases", caseId)?.toString()?.contains("蚜虫减少") == true }

        SignedInRoutes.clickDescribed(activity, "分享PDF")
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND to "application/pdf", share.action to share.type)
        // The share carries the PDF as EXTRA_STREAM; reading it through the content resolver and
        // checking for the %PDF header shows that a PDF file was written.
        val pdf = activity.contentResolver.openInputStream(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)!!.use { it.readBytes() }
        assertEquals("%PDF", String(pdf, 0, 4))

        SignedInRoutes.clickDescribed(activity, "删除")
        AppScreen.click(activity, "删除")
        // A server delete sets isDeleted on the case, while locally the case list becomes empty.
        waitUntil(activity) { pulledItem(server, "agriServiceCases", caseId)?.optBoolean("isDeleted") == true }
        assertTrue(AgriServiceRepository.getAllCases().isEmpty())
    }

    @Test
    fun anExecutionsActualUsageIsTurnedIntoAStockOutbound() {
        lateinit var caseId: String
        lateinit var productId: String
        val activity = open("customers") {
            // The last argument is the starting stock, 10.0, from which the recorded usage is
            // taken.
            productId = ProductRepository.createProduct("吡虫啉", 12.0, "瓶", ProductCategory.PESTICIDE, 10.0).id
            caseId = AgriServiceRepository.createCase(
                AgriServiceCase(id = "", customerId = "c1", customerName = "王大田", cropName = "小麦", issueType = "虫害", title = "小麦 · 虫害")
            ).id
            // The record is an EXECUTION node that lists 3.0 of the product as actual usage.
            AgriServiceRepository.addRecord(
                caseId,
                AgriServiceRecord(
                    id = "r1", serviceTime = System.currentTimeMillis(), type = "施药", description = "喷施", nodeType = "EXECUTION",
                    actualUsageItems = listOf(AgriServiceProductUsage("u1", productId, "吡虫啉", quantity = 3.0, unit = "瓶"))
                )
            )
        }
        // The detail is opened directly by the case id rather than through the lists.
        SignedInRoutes.navController.navigate("agri_service_detail/$caseId")
        AppScreen.settle()
        AppScreen.click(activity, "创建出库并扣减库存")
        AppScreen.click(activity, "确认出库")
        // 10 in stock minus the 3 used leaves 7. The deduction is checked right after confirming,
        // with no wait.
        assertEquals(7, ProductRepository.getProductById(productId)?.stock)
        // The usage is marked as taken out, so it can't be deducted twice.
        waitUntil(activity) { "创建出库并扣减库存" !in AppScreen.texts(activity) }
    }
}
