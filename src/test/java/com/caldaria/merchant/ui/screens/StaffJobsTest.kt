/*
 * Walks one applicant through staff management as the shop owner. Setup goes straight to the stub
 * server over HTTP. It reads the shop's invite code, registers a second account with the SMS code
 * the server recorded, and has that account apply to join. The screen then approves the applicant
 * with a role, changes the role, refreshes the invite code and removes the member. After each UI
 * step the test polls /api/shops/members until the server shows the change.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.ui.screens.SignedInRoutes.clickDescribed
import com.caldaria.merchant.ui.screens.SignedInRoutes.open
import com.caldaria.merchant.ui.screens.SignedInRoutes.waitUntil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Staff management from the settings screen, the owner signed in against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h1400dp-xhdpi")
class StaffJobsTest {
    /**
     * The rule signs the owner in per test; its server is read through the getter below, so it is
     * never held across tests.
     */
    @get:Rule
    val signedIn = TestApp.SignedIn("13800000163")
    private val server get() = signedIn.server

    @After
    fun stop() {
        SignedInRoutes.close()
    }

    @Test
    fun anApplicantIsApprovedWithARoleMovedToAnotherRemovedAndTheInviteCodeRefreshed() {
        // The owner's token reads the current invite code. The refresh check later compares
        // against this value.
        val inviteCode = JSONObject(call("GET", "/api/shops/my", null, ApiConfig.accessToken)).getString("inviteCode")
        // The server records the code it sends, and server.lastCode reads it back for the
        // registration.
        call("POST", "/api/auth/sms/send-register-code", JSONObject().put("phone", "13800000164"), null)
        // The staff account gets its own token, separate from the owner's token in ApiConfig.
        val staffToken = JSONObject(
            call(
                "POST", "/api/auth/register",
                JSONObject().put("email", "staff164@shop.example").put("password", "secret123").put("phone", "13800000164")
                    .put("verifyCode", server.lastCode("13800000164")), null
            )
        ).getString("accessToken")
        // The applicant's real name is the key that staff() later uses to find the member row.
        call("POST", "/api/shops/apply-to-join", JSONObject().put("inviteCode", inviteCode).put("realName", "李小工"), staffToken)

        val activity = open("settings")
        AppScreen.click(activity, "员工管理")
        AppScreen.waitFor(activity, "李小工")
        AppScreen.click(activity, "审核")
        // The warehouse role on screen is expected to be stored on the server as WAREHOUSE.
        AppScreen.click(activity, "库管")
        AppScreen.click(activity, "通过")
        // Approval alone is not enough: status and role must both match in the same server
        // response.
        waitUntil(activity) { staff()?.let { it.optString("status") to it.optString("role") } == ("APPROVED" to "WAREHOUSE") }

        AppScreen.waitFor(activity, "库管")
        clickDescribed(activity, "更改角色")
        AppScreen.click(activity, "配送员")
        AppScreen.click(activity, "确认修改")
        // The delivery role is expected to be stored as DELIVERY.
        waitUntil(activity) { staff()?.optString("role") == "DELIVERY" }

        // The header's reload comes first; the invite card's refresh second.
        clickDescribed(activity, "重试", index = 1)
        // This only passes once the server returns a code that differs from the one read at the
        // start.
        waitUntil(activity) { JSONObject(call("GET", "/api/shops/my", null, ApiConfig.accessToken)).getString("inviteCode") != inviteCode }

        AppScreen.waitFor(activity, "配送员")
        clickDescribed(activity, "移除成员")
        AppScreen.click(activity, "移除成员")
        // Removal is checked as the member no longer being APPROVED; a missing row also passes,
        // since null differs from APPROVED.
        waitUntil(activity) { staff()?.optString("status") != "APPROVED" }
    }

    /** The applicant's member row on the server, if any. */
    private fun staff(): JSONObject? {
        // The owner's token lists every member of the shop.
        val members = JSONArray(call("GET", "/api/shops/members", null, ApiConfig.accessToken))
        // Returns null when no member has that real name.
        return (0 until members.length()).map { members.getJSONObject(it) }.firstOrNull { it.optString("realName") == "李小工" }
    }

    private fun call(method: String, path: String, body: JSONObject?, token: String?) = TestApp.call(server, method, path, body, token)
}
