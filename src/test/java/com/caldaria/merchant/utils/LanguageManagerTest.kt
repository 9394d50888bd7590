/*
 * Signs in, picks Uyghur on the settings screen of a Robolectric-launched activity, then checks
 * each place the choice should reach. Those places are LanguageManager's current language, the
 * "app_language" entry in the "language_preferences" store, the platform LocaleManager's
 * application locales, a newly launched activity's configuration and the localized resource
 * context with its layout direction.
 */
package com.caldaria.merchant.utils

import android.app.LocaleManager
import android.content.Context
import android.view.View
import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.MainActivityJobs
import com.caldaria.merchant.TestApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h800dp-xhdpi")
class LanguageManagerTest : MainActivityJobs() {
    @Test
    fun choosingUyghurInSettingsStoresItAndSetsTheAppsLocaleRightToLeft() {
        // runBlocking holds the test thread until sign-in returns, so the activity below starts
        // already signed in.
        runBlocking { TestApp.signIn(server, "13800138081") }
        val activity = launch()
        // Waiting for the 设置 label keeps the click from running before the screen has shown it.
        AppScreen.waitFor(activity, "设置")
        AppScreen.click(activity, "设置")
        AppScreen.click(activity, "Uyghur")

        assertEquals(AppLanguage.UYGHUR, LanguageManager.getInstance(context).currentLanguage.value)
        assertEquals(
            "ug",
            context.getSharedPreferences("language_preferences", Context.MODE_PRIVATE).getString("app_language", null)
        )
        assertEquals("ug", context.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
        // The screens opened from now on are in Uyghur.
        val restarted = launch()
        assertEquals("ug", restarted.resources.configuration.locales[0].language)
        val localized = LanguageManager.localizedResourceContext(context).resources.configuration
        assertEquals("ug", localized.locales[0].language)
        // Uyghur is written right to left, so the localized configuration must flip the layout
        // direction as well as the language.
        assertEquals(View.LAYOUT_DIRECTION_RTL, localized.layoutDirection)
    }
}
