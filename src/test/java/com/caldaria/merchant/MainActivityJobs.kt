package com.caldaria.merchant

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.caldaria.merchant.stubserver.StubServer
import com.caldaria.merchant.utils.PrivacyConsentManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * What the job tests from MainActivity share: the stand-in server started for each test and the
 * app pointed at it, MainActivity launched as the launcher starts it, and calls made straight on
 * the backend (other people's accounts and the owner's side of a job).
 */
abstract class MainActivityJobs {
    protected lateinit var server: StubServer
    protected val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startBackend() {
        AppScreen.pauseFrames()
        FakeAndroidKeyStore.install()
        AppScreen.resumeComposeDispatcher()
        TestApp.stop()
        server = StubServer().start(0)
        System.setProperty("caldaria.backend.url", server.baseUrl())
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.caldaria.merchant.androidx-startup")
        // App Startup runs WorkManager's initializer once a process; later tests get it here.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(context, Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build())
        }
    }

    @After
    fun stopBackend() {
        // Closed activities stop their auto sync and heartbeat, which would outlive this test, and
        // the main thread's work left pending is run: Compose's main dispatcher is static, and a
        // dispatch whose message the next test's fresh looper drops would never run again.
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        AppScreen.settle()
        server.stop()
    }

    @Suppress("UNCHECKED_CAST")
    protected fun mainActivityClass() = Class.forName("com.caldaria.merchant.ui.MainActivity") as Class<out Activity>

    protected val launched = mutableListOf<ActivityController<out Activity>>()

    protected fun launch(consented: Boolean = true, data: Uri? = null): Activity {
        if (consented) PrivacyConsentManager.acceptCurrentVersion(context)
        val intent = Intent(context, mainActivityClass()).apply { this.data = data }
        val controller = Robolectric.buildActivity(mainActivityClass(), intent).setup()
        launched += controller
        AppScreen.settle(20)
        return controller.get()
    }

    protected fun waitUntil(seconds: Int = 30, done: () -> Boolean) {
        repeat(seconds * 10) {
            AppScreen.settle(1)
            if (done()) return
            Thread.sleep(80)
        }
        throw AssertionError("timed out; the screen shows ${launched.lastOrNull()?.get()?.let { AppScreen.texts(it) }}")
    }

    protected fun call(method: String, path: String, body: JSONObject?, token: String?) = TestApp.call(server, method, path, body, token)

    protected fun post(path: String, body: JSONObject, token: String? = null) = JSONObject(call("POST", path, body, token))
    protected fun get(path: String, token: String): String = call("GET", path, null, token)

    protected fun login(account: String, password: String): String =
        post("/api/auth/login", JSONObject().put("email", account).put("password", password)).getString("accessToken")

    /** An account with its shop (none when [shopName] is null), made straight on the backend; returns its token. */
    protected fun registerOwner(phone: String, email: String, password: String, shopName: String?): String {
        post("/api/auth/sms/send-register-code", JSONObject().put("phone", phone))
        val token = post(
            "/api/auth/register",
            JSONObject().put("email", email).put("password", password).put("phone", phone)
                .put("verifyCode", server.lastCode(phone)).put("displayName", "店主")
        ).getString("accessToken")
        if (shopName != null) post("/api/shops", JSONObject().put("name", shopName), token)
        return token
    }

    protected fun inviteCode(ownerToken: String): String = JSONObject(get("/api/shops/my", ownerToken)).getString("inviteCode")

    /** The owner approves the member who applied with [phone], giving them [role]. */
    protected fun approve(ownerToken: String, phone: String, role: String = "STAFF") {
        val members = JSONArray(get("/api/shops/members", ownerToken))
        val member = (0 until members.length()).map { members.getJSONObject(it) }
            .first { it.optString("phone").filter(Char::isDigit) == phone }
        call("PUT", "/api/shops/members/${member.getString("id")}/approve", JSONObject().put("role", role), ownerToken)
    }
}
