package com.caldaria.merchant.utils

import android.app.LocaleManager
import android.content.Context
import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// MerchantApplication joins the build with the start chain; until then the plain Application hosts this.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LanguageManagerTest {
    @Test
    fun choosingUyghurStoresItAndLaysTheAppOutRightToLeft() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val languageManager = LanguageManager.getInstance(context)

        languageManager.setLanguage(AppLanguage.UYGHUR)

        assertEquals(AppLanguage.UYGHUR, languageManager.currentLanguage.value)
        assertEquals(
            "ug",
            context.getSharedPreferences("language_preferences", Context.MODE_PRIVATE).getString("app_language", null)
        )
        assertEquals("ug", context.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
        val localized = LanguageManager.localizedResourceContext(context).resources.configuration
        assertEquals("ug", localized.locales[0].language)
        assertEquals(View.LAYOUT_DIRECTION_RTL, localized.layoutDirection)
    }
}
