/*
 * Switches the app language to Kazakh as a no-argument callback, checking the observed current
 * language first and then recreating the activity.
 */
package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.State
import com.caldaria.merchant.utils.AppLanguage
import com.caldaria.merchant.utils.LanguageManager

internal class SetKazakhLanguageAction(
    private val languageManager: LanguageManager,
    private val context: Context,
    private val currentLanguage: State<AppLanguage>
) : () -> Unit {
    override fun invoke() {
        // Skips everything when Kazakh is already current, so repeated taps never trigger another
        // recreate.
        if (currentLanguage.value != AppLanguage.KAZAKH) {
            // The as? cast means a context that is not an Activity still stores the language but
            // skips the recreate.
            languageManager.setLanguage(AppLanguage.KAZAKH)
            (context as? Activity)?.recreate()
        }
    }
}
