package com.caldaria.merchant.ui.screens

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.api.DeliveryVehicleApiService
import com.caldaria.merchant.ui.screens.SignedInRoutes.open
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The delivery vehicles from the delivery records the settings screen opens, the owner signed in against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h1400dp-xhdpi")
class DeliveryVehicleJobsTest {
    @get:Rule
    val signedIn = TestApp.SignedIn("13800000018")

    @After
    fun stop() {
        SignedInRoutes.close()
    }

    @Test
    fun vehiclesAreAddedSetDefaultAndRemoved() {
        val activity = open("settings")
        AppScreen.click(activity, "配送记录")
        AppScreen.waitFor(activity, "暂无配送记录")
        AppScreen.settle(10)
        // The records' top bar: the back arrow (described), then the vehicle button (an icon alone).
        SignedInRoutes.clickNode(activity) { it.config.getOrNull(SemanticsActions.OnClick) != null && it.children.isEmpty() }
        AppScreen.waitFor(activity, "添加车辆")
        addVehicle(activity, "蒙A12345", "李师傅")
        addVehicle(activity, "蒙B67890", "张师傅")

        // The first vehicle (the default) is removed after the confirmation.
        AppScreen.click(activity, "删除")
        AppScreen.click(activity, "删除")
        waitUntilGone(activity, "蒙A12345")

        // The one left becomes the default from its edit dialog.
        AppScreen.click(activity, "编辑")
        AppScreen.click(activity, "设为默认")
        waitUntilGone(activity, "设为默认")

        val onServer = runBlocking { DeliveryVehicleApiService.list().getOrThrow() }
        assertEquals(listOf("蒙B67890" to true), onServer.map { it.plateNumber to it.isDefault })
    }

    private fun addVehicle(activity: Activity, plate: String, driver: String) {
        AppScreen.click(activity, "添加车辆")
        AppScreen.type(activity, "车牌号", plate)
        AppScreen.type(activity, "司机姓名", driver)
        AppScreen.click(activity, "保存")
        AppScreen.waitFor(activity, plate)
    }

    private fun waitUntilGone(activity: Activity, text: String) {
        repeat(300) {
            AppScreen.settle(1)
            if (AppScreen.texts(activity).none { it.contains(text) }) return
            Thread.sleep(80)
        }
        throw AssertionError("\"$text\" still shows: ${AppScreen.texts(activity)}")
    }
}
