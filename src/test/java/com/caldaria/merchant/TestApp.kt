package com.caldaria.merchant

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.auth.data.model.RegisterRequest
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.local.LocalDatabase
import com.caldaria.merchant.data.local.LocalPersistence
import com.caldaria.merchant.data.repository.ShopRepository
import com.caldaria.merchant.di.AuthRepositoryEntryPoint
import com.caldaria.merchant.service.SystemTextToSpeechService
import com.caldaria.merchant.stubserver.StubServer
import com.caldaria.merchant.utils.PrivacyConsentManager
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * The app as the job tests start it: consent given and the business setup run, WorkManager on
 * this test's application, and (through [signIn]) an owner with a shop signed in through the
 * app's own AuthRepository against the stand-in server. Robolectric keeps static state from test
 * to test while each test gets a new application, so [stop] puts back what [start] set up.
 */
object TestApp {
    val app: MerchantApplication get() = ApplicationProvider.getApplicationContext()

    fun start(): MerchantApplication {
        resetWorkManager()
        // Under Robolectric the application's process name is unset, so name this process as the
        // default one; WorkManager runs work in its default process only.
        WorkManager.initialize(app, Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build())
        PrivacyConsentManager.acceptCurrentVersion(app)
        app.initializeAfterPrivacyConsentIfNeeded()
        return app
    }

    /** Puts back what [start] set up process-wide, so later tests start as on a fresh install. */
    fun stop() {
        ApiConfig.clearTokens()
        SystemTextToSpeechService.release()
        resetWorkManager()
        // The local database is opened once per process; drop it (this test's copy stays with its files).
        LocalDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        LocalPersistence::class.java.getDeclaredField("database").apply { isAccessible = true }.set(null, null)
    }

    private fun resetWorkManager() {
        val impl = Class.forName("androidx.work.impl.WorkManagerImpl")
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            impl.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Registers an owner and a shop on [server], then signs in as the login screen does. */
    suspend fun signIn(server: StubServer, phone: String): AuthRepository {
        FakeAndroidKeyStore.install()
        System.setProperty(ApiConfig.BACKEND_URL_PROPERTY, server.baseUrl())
        val auth = EntryPointAccessors.fromApplication(app, AuthRepositoryEntryPoint::class.java).authRepository()
        val email = "owner$phone@shop.example"
        auth.sendRegisterCode(phone).getOrThrow()
        val user = auth.registerWithEmail(
            RegisterRequest(email = email, password = "secret123", phone = phone, verifyCode = server.lastCode(phone))
        ).getOrThrow()
        ShopRepository().createShop("青禾农资", user.id).getOrThrow()
        auth.loginWithEmail(email, "secret123").getOrThrow()
        checkNotNull(auth.getCurrentShopId()) { "signed in without a shop" }
        return auth
    }

    private val http = OkHttpClient()

    /** Calls [path] on [server] straight, outside the app's client, as [token]'s holder (or no one); fails on an error answer. */
    fun call(server: StubServer, method: String, path: String, body: JSONObject?, token: String?): String {
        val request = Request.Builder().url(server.baseUrl() + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return text
        }
    }

    /** Posts [body] to [path] on [server] with the app's own client, so under its signed-in session. */
    fun post(server: StubServer, path: String, body: JSONObject = JSONObject()): JSONObject {
        val request = Request.Builder().url(server.baseUrl() + path)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        return ApiConfig.httpClient.newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    /** Makes WeChat appear installed, signed with the certificate the SDK checks it by, with [metaData] as its own. */
    fun installWeChat(metaData: Bundle = Bundle()) {
        val certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(certificate))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                this.metaData = metaData
            }
        })
    }

    /** Waits (up to thirty seconds) for [done], as for the app's background sync to land. */
    fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }

    /** Runs each test on a started app with an owner of [phone] signed in to its own [server]; stops both after. */
    class SignedIn(private val phone: String) : TestRule {
        val server = StubServer().start(0)
        lateinit var shopId: String

        override fun apply(base: Statement, description: Description) = object : Statement() {
            override fun evaluate() {
                try {
                    AppScreen.resumeComposeDispatcher()
                    start()
                    shopId = runBlocking { signIn(server, phone) }.getCurrentShopId()!!
                    base.evaluate()
                } finally {
                    server.stop()
                    stop()
                }
            }
        }
    }
}
