/*
 * Shows the onboarding guide, steps once, skips it, and then recreates it to check that completion
 * was stored and the guide stays hidden. A second app start is mirrored by changing a key so the
 * composable is rebuilt from scratch, and onFinish calls are counted to prove that skipping
 * finishes exactly once.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.key
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// MerchantApplication joins the build with the start chain; until then the plain Application hosts this.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OnboardingGuideTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun guideIsShownOnceThenRemembered() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        var finished = 0
        // Changing this key discards the guide's remembered state, so only the stored completion
        // flag can keep it hidden.
        var opening by mutableIntStateOf(0)
        compose.setContent { key(opening) { OnboardingGuide(onFinish = { finished++ }) } }

        compose.onNodeWithText("商品与库存").assertExists()
        compose.onNodeWithText("下一步").performClick()
        compose.onNodeWithText("快速开单").assertExists()
        compose.onNodeWithText("跳过").performClick()
        assertEquals(1, finished)
        // The flag is read through the context, so it outlives the composable.
        assertTrue(OnboardingManager.isOnboardingCompleted(context))

        // Opened again (the next start): nothing is shown.
        opening++
        compose.waitForIdle()
        compose.onNodeWithText("商品与库存").assertDoesNotExist()
        assertEquals(1, finished)
    }
}
