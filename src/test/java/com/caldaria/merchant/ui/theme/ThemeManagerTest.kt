package com.caldaria.merchant.ui.theme

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// MerchantApplication joins the build with the start chain; until then the plain Application hosts this.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ThemeManagerTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun darkModeAndBrandColourChosenInSettingsChangeTheColoursTheAppDrawsWith() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val themeManager = ThemeManager.getInstance(context)
        var colors: AppColors? = null
        var isDark: Boolean? = null
        compose.setContent {
            CaldaRiaTheme {
                colors = AppTheme.colors
                isDark = LocalIsDarkTheme.current
            }
        }
        themeManager.setThemeMode(ThemeMode.LIGHT)
        themeManager.setBrandTheme(BrandTheme.VIOLET)
        compose.runOnIdle {
            assertEquals(VioletLightAppColors, colors)
            assertFalse(isDark!!)
        }

        themeManager.setThemeMode(ThemeMode.DARK)
        themeManager.setBrandTheme(BrandTheme.TEAL)
        compose.runOnIdle {
            assertEquals(TealDarkAppColors, colors)
            assertTrue(isDark!!)
        }
    }
}
