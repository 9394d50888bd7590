/*
 * Stores whether onboarding has finished as one Boolean in private SharedPreferences. A missing
 * key reads as false, so a fresh install reports not completed. The writes use apply(), which
 * updates the in-memory value at once and saves to disk in the background.
 */
package com.caldaria.merchant.ui.components

import android.content.Context

object OnboardingManager {
    private const val PREF_NAME = "onboarding_prefs"
    private const val KEY_COMPLETED = "onboarding_completed"

    fun isOnboardingCompleted(context: Context): Boolean {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_COMPLETED, false)
    }

    fun setOnboardingCompleted(context: Context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_COMPLETED, true)
            .apply()
    }

    fun resetOnboarding(context: Context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_COMPLETED, false)
            .apply()
    }
}
