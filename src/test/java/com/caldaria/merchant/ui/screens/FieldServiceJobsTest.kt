package com.caldaria.merchant.ui.screens

import android.Manifest
import android.app.Activity
import androidx.activity.compose.setContent
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.repository.AgriServiceRepository
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.service.BaiduFieldLocationService
import com.caldaria.merchant.stubserver.StubServer
import com.caldaria.merchant.ui.MainActivity
import com.caldaria.merchant.ui.navigation.mainNavGraph
import com.caldaria.merchant.ui.theme.CaldaRiaTheme
import com.caldaria.merchant.utils.AgriServiceAddressFormatter
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Field-service jobs on the app's own routes, signed in against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h1400dp-xhdpi")
class FieldServiceJobsTest {
    private lateinit var server: StubServer
    private lateinit var navController: NavHostController

    @Before
    fun signIn() {
        TestApp.start()
        server = StubServer().start(0)
        runBlocking { TestApp.signIn(server, "13800000161") }
    }

    @After
    fun stop() {
        TestApp.stop()
        server.stop()
    }

    @Test
    fun aFieldPhotoWithoutAFixShowsTheReasonTakesTheTypedAddressAndTheCaseReachesTheServer() {
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        val activity = open("agri_services/c1")
        AppScreen.click(activity, "新建服务")
        AppScreen.type(activity, "作物", "玉米")
        AppScreen.click(activity, "现场拍照")
        // The location stand-in never gives a fix: the confirmation shows Baidu's reason.
        AppScreen.waitFor(activity, "确认现场位置", 20)
        assertTrue(BaiduFieldLocationService.lastFailureHint() in AppScreen.texts(activity))
        AppScreen.type(activity, "现场地址", "前进村东头三号地")
        AppScreen.click(activity, "拍照")
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.action)
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        AppScreen.waitFor(activity, "照片 1 张")
        AppScreen.click(activity, "保存")

        val case = AgriServiceRepository.getAllCases().single()
        val photo = case.records.single().photos.single()
        assertEquals(AgriServiceAddressFormatter.format("前进村东头三号地") to "MANUAL_CORRECTED", photo.address to photo.addressSource)
        waitUntil { pulled("agriServiceCases").toString().contains(case.id) }
    }

    private fun open(route: String): Activity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.setContent {
            CaldaRiaTheme {
                navController = rememberNavController()
                NavHost(navController, "agri_services") { mainNavGraph(navController) }
            }
        }
        // Signing in reloads the shop's stores from the server in the background; the customer
        // comes after that.
        AppScreen.settle(30)
        CustomerRepository.addCustomer(Customer(id = "c1", name = "王大田", phone = "13900000001", address = "前进村"))
        if (route != "agri_services") {
            navController.navigate(route)
            AppScreen.settle()
        }
        return activity
    }

    private fun waitUntil(done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            AppScreen.settle(1)
            Thread.sleep(80)
        }
        throw AssertionError("timed out")
    }

    private fun pulled(key: String) = Request.Builder()
        .url(server.baseUrl() + "/api/sync/pull")
        .post("{}".toRequestBody("application/json".toMediaType()))
        .build()
        .let { ApiConfig.httpClient.newCall(it).execute().use { response -> JSONObject(response.body!!.string()).getJSONArray(key) } }
}
