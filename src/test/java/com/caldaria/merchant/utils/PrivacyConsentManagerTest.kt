/*
 * Checks that privacy consent is missing on a fresh install, sticks once accepted, and counts as
 * missing when the stored accepted version differs from the current one.
 */
package com.caldaria.merchant.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// MerchantApplication joins the build with the start chain; until then the plain Application hosts this.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PrivacyConsentManagerTest {
    @Test
    fun consentIsAskedOnAFreshInstallAndKeptOnceAccepted() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Robolectric gives each test a fresh application with empty preferences, which is why
        // nothing is accepted yet.
        assertFalse(PrivacyConsentManager.hasAcceptedCurrentVersion(context))
        PrivacyConsentManager.acceptCurrentVersion(context)
        assertTrue(PrivacyConsentManager.hasAcceptedCurrentVersion(context))
    }

    @Test
    fun anOlderAcceptedVersionAsksAgain() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // commit() writes synchronously, so the stored version 4 is in place before the manager
        // reads it under the same store and key.
        context.getSharedPreferences("privacy_consent_prefs", Context.MODE_PRIVATE)
            .edit().putInt("accepted_privacy_version", 4).commit()
        assertFalse(PrivacyConsentManager.hasAcceptedCurrentVersion(context))
    }
}
