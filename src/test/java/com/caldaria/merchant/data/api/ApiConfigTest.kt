/*
 * Runs the auth service against a local stub server. Before each test, ApiConfig is pointed at
 * that server through a system property; after each test, the stored tokens are cleared and the
 * server is stopped. register creates an account by sending a code, then registering with the code
 * the server says it issued. It then drops that session, so each test begins signed out. The tests
 * cover login storing the tokens, a refused login storing none, an expired access token being
 * refreshed, and a refused refresh ending the session.
 */
package com.caldaria.merchant.data.api

import com.caldaria.merchant.auth.data.model.RegisterRequest
import com.caldaria.merchant.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiConfigTest {
    private lateinit var server: StubServer
    private val auth = ApiAuthService()

    @Before
    fun startServer() {
        // The base URL is read back from the started server, so no fixed port is written into the
        // test.
        server = StubServer().start(0)
        System.setProperty(ApiConfig.BACKEND_URL_PROPERTY, server.baseUrl())
    }

    @After
    fun stopServer() {
        ApiConfig.clearTokens()
        server.stop()
    }

    private fun register(email: String, phone: String) = runBlocking {
        auth.sendRegisterCode(phone).getOrThrow()
        auth.registerWithEmail(
            RegisterRequest(email = email, password = "secret123", phone = phone, verifyCode = server.lastCode(phone))
        ).getOrThrow()
        // Without this, the registration's own session would leave isConfigured true, and the
        // check after the wrong-password login would not prove anything.
        ApiConfig.clearTokens()
    }

    @Test
    fun loginReachesTheBackendAndLaterCallsCarryTheToken() = runBlocking {
        register("owner@example.com", "13800000002")

        assertTrue(auth.loginWithEmail("owner@example.com", "wrong-password").isFailure)
        // A failed login must leave no tokens behind.
        assertFalse(ApiConfig.isConfigured())

        auth.loginWithEmail("owner@example.com", "secret123").getOrThrow()
        assertTrue(ApiConfig.isConfigured())
        assertEquals("owner@example.com", auth.getCurrentUser().getOrThrow().email)
    }

    @Test
    fun anExpiredTokenIsRefreshedAndARefusedRefreshEndsTheSession() = runBlocking {
        register("clerk@example.com", "13800000003")
        // A lifetime of 1 followed by a 5 ms sleep makes the token issued at login already expired
        // by the next call.
        server.setAccessTokenLifetime(1)
        auth.loginWithEmail("clerk@example.com", "secret123").getOrThrow()
        val expired = ApiConfig.accessToken
        Thread.sleep(5)
        // The long lifetime applies to the token issued by the refresh, so that token stays valid
        // for the rest of the test.
        server.setAccessTokenLifetime(60_000)

        assertTrue(auth.getCurrentUser().isSuccess)
        // The call succeeded, and the stored access token changed, so the refresh happened inside
        // getCurrentUser.
        assertNotEquals(expired, ApiConfig.accessToken)

        var invalidated = false
        ApiConfig.setSessionInvalidationHandler { invalidated = true }
        // Both tokens are values the server never issued, so the access token is rejected and the
        // refresh is refused as well.
        ApiConfig.accessToken = "revoked"
        ApiConfig.refreshToken = "unknown"
        assertTrue(auth.getCurrentUser().isFailure)
        // A refused refresh calls the registered handler and clears the tokens, leaving the client
        // unconfigured.
        assertTrue(invalidated)
        assertFalse(ApiConfig.isConfigured())
    }
}
