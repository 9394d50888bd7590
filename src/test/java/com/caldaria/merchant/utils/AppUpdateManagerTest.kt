/*
 * Checks AppUpdateManager against the stub server's published release. With nothing published the
 * check is an error. A release whose version code is not above the installed one counts as already
 * latest. A higher one is offered with its name, download path, log and force flag.
 */
package com.caldaria.merchant.utils

import androidx.test.core.app.ApplicationProvider
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {
    /**
     * start(0) takes any free port, and baseUrl reports the port actually used.
     */
    private val server = StubServer().start(0)

    @Before
    fun pointAtServer() {
        // This runs before each test so ApiConfig sends requests to this test's server.
        System.setProperty(ApiConfig.BACKEND_URL_PROPERTY, server.baseUrl())
    }

    @After
    fun stopServer() {
        server.stop()
    }

    @Test
    fun theUpdateCheckOffersOnlyAReleaseNewerThanTheInstalledOne() = runBlocking {
        val manager = AppUpdateManager(ApplicationProvider.getApplicationContext())
        assertEquals(AppUpdateManager.UpdateResult.Error("暂无可用版本"), manager.checkUpdate())

        server.publishAppRelease("android", """{"versionCode":1,"versionName":"1.0","downloadUrl":"/files/app-1.apk"}""")
        // The installed version code is at least 1 but below 2: release 1 is not offered, while
        // release 2 is.
        assertEquals(AppUpdateManager.UpdateResult.AlreadyLatest, manager.checkUpdate())

        server.publishAppRelease(
            "android",
            """{"versionCode":2,"versionName":"1.1","downloadUrl":"/files/app-2.apk","updateLog":"修复打印","forceUpdate":true}"""
        )
        assertEquals(
            AppUpdateManager.UpdateResult.UpdateAvailable(AppUpdateManager.VersionInfo(2, "1.1", "/files/app-2.apk", "修复打印", true)),
            manager.checkUpdate()
        )
    }
}
