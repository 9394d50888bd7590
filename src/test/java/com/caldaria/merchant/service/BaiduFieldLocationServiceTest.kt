/*
 * Runs the location lookup on the main dispatcher under Robolectric, where no fix ever arrives. It
 * checks that the lookup ends with null once its timeout passes and leaves a hint asking the user
 * to turn on Wi-Fi, mobile data and location.
 */
package com.caldaria.merchant.service

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaiduFieldLocationServiceTest {
    @OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    @Test
    fun withNoFixTheServiceReportsThatNoLocationCouldBeHad() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val located = GlobalScope.async(Dispatchers.Main) {
            BaiduFieldLocationService.locate(context, timeoutMillis = 2_000)
        }
        // Advancing the main looper 3 seconds, past the 2-second timeout, lets the coroutine on
        // the main dispatcher run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        assertTrue(located.isCompleted)
        assertNull(located.getCompleted())
        assertEquals("无法获取定位依据，请打开 Wi-Fi、移动网络和手机定位", BaiduFieldLocationService.lastFailureHint())
    }
}
