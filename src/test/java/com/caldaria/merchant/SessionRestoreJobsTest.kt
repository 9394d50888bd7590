package com.caldaria.merchant

import com.caldaria.merchant.auth.data.AuthDataStore
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The next start from MainActivity with a session stored by the last run. Alone in its class (a
 * JVM of its own): work a previous test leaves running can open the app's sign-in state before
 * this test has stored the session.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h800dp-xhdpi")
class SessionRestoreJobsTest : MainActivityJobs() {
    @Test
    fun theStoredSessionOpensTheAppAndIsRefreshedNearItsExpiry() {
        registerOwner("13800138021", "owner21@shop.example", "secret1", "二一农资店")
        // The last run signed in with a token that now has five minutes left.
        server.setAccessTokenLifetime(5 * 60_000L)
        val earlier = runBlocking { ApiAuthService().loginWithEmail("owner21@shop.example", "secret1") }.getOrThrow()
        AuthDataStore(context).apply { saveAuthToken(earlier.token); saveUser(earlier.user) }
        server.setAccessTokenLifetime(2 * 3600_000L)

        val activity = launch()
        AppScreen.waitFor(activity, "订单")
        waitUntil { AuthDataStore(context).getAuthToken()?.accessToken != earlier.token.accessToken }
        val refreshed = AuthDataStore(context).getAuthToken()!!
        assertEquals(refreshed.accessToken, ApiConfig.accessToken)
        assertEquals("二一农资店", JSONObject(get("/api/shops/my", refreshed.accessToken)).getString("name"))
    }
}
