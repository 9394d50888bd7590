/*
 * Two tests start MainActivity on a session stored by TestApp.signIn, end that session and check
 * that the login screen comes back with no token left stored. The first ends it on the server: it
 * signs in separately as the owner, revokes the single device listed and pauses and resumes the
 * activity. The second ends it from settings through the log-out confirmation.
 */
package com.caldaria.merchant

import com.caldaria.merchant.auth.data.AuthDataStore
import com.caldaria.merchant.data.api.ApiConfig
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A signed-in session from MainActivity: restored at the next start, ended by the server or by the user. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h800dp-xhdpi")
class SessionJobsTest : MainActivityJobs() {
    @Test
    fun aDeviceSignedOutFromElsewhereIsSentToLoginAtItsNextHeartbeat() {
        runBlocking { TestApp.signIn(server, "13800138022") }
        launch()
        // The controller, not just the activity, is kept so the activity can be paused and
        // resumed.
        val controller = launched.last()
        AppScreen.waitFor(controller.get(), "订单")
        val owner = login("owner13800138022@shop.example", "secret123")
        val devices = JSONArray(get("/api/governance/devices", owner))
        // Only one device may be listed, so the entry at index 0 is the app's own session.
        assertEquals(1, devices.length())
        post("/api/governance/devices/${devices.getJSONObject(0).getString("id")}/revoke", JSONObject(), owner)

        // Resuming brings the app back to the foreground, where the revoked token is next used.
        controller.pause().resume()
        AppScreen.waitFor(controller.get(), "忘记密码")
        assertNull(AuthDataStore(context).getAuthToken())
    }

    @Test
    fun logOutFromSettings() {
        runBlocking { TestApp.signIn(server, "13800138023") }
        val activity = launch()
        AppScreen.waitFor(activity, "设置")
        AppScreen.click(activity, "设置")
        AppScreen.click(activity, "退出登录")
        AppScreen.click(activity, "确定")
        AppScreen.waitFor(activity, "忘记密码")
        assertNull(AuthDataStore(context).getAuthToken())
        // Both the stored token and the in-memory one in ApiConfig must be cleared.
        assertNull(ApiConfig.accessToken)
    }
}
