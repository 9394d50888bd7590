package com.caldaria.merchant.service

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

// MerchantApplication joins the build with the start chain; until then the plain Application hosts this.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SystemTextToSpeechServiceTest {
    @After
    fun tearDown() = SystemTextToSpeechService.release()

    @Test
    fun announcesThroughAndroidsEngineOnceItIsReady() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        SystemTextToSpeechService.init(context)
        // Before the engine reports back, an announcement is skipped.
        SystemTextToSpeechService.speak("未就绪")
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertNull(engine.lastSpokenText)

        // Robolectric's engine never reports by itself; the test reports success in its place.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(SystemTextToSpeechService.isReady())
        SystemTextToSpeechService.speak("张三的订单已送达")
        SystemTextToSpeechService.speak("   ")

        assertEquals(listOf("张三的订单已送达"), engine.spokenTextList)
        assertEquals(TextToSpeech.QUEUE_ADD, engine.queueMode)
    }
}
