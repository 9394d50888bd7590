/*
 * Stores which privacy policy version the user accepted in app-private shared preferences, and
 * checks whether that version reaches the current one.
 */
package com.caldaria.merchant.utils

import android.content.Context

object PrivacyConsentManager {
    private const val PREFS_NAME = "privacy_consent_prefs"
    private const val KEY_ACCEPTED_VERSION = "accepted_privacy_version"
    /**
     * Raising this makes every earlier acceptance fall below it, so hasAcceptedCurrentVersion
     * returns false until acceptCurrentVersion runs again.
     */
    private const val CURRENT_VERSION = 5

    fun hasAcceptedCurrentVersion(context: Context): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // With nothing stored, the default 0 is below 5, so a fresh install reads as not accepted.
        return prefs.getInt(KEY_ACCEPTED_VERSION, 0) >= CURRENT_VERSION
    }

    fun acceptCurrentVersion(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_ACCEPTED_VERSION, CURRENT_VERSION)
            .apply()
    }
}
