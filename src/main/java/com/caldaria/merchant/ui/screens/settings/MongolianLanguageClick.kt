/*
 * Switches the app language to Mongolian through the language manager and sets the shared
 * showLanguageChanged flag, used as a no-argument click callback.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.caldaria.merchant.utils.AppLanguage
import com.caldaria.merchant.utils.LanguageManager

internal class MongolianLanguageClick(
    private val languageManager: LanguageManager,
    private val state: State<AppLanguage>,
    private val showLanguageChanged: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // Tapping Mongolian while it is already active is a no-op, so the flag is never set
        // without a change.
        if (state.value != AppLanguage.MONGOLIAN) {
            languageManager.setLanguage(AppLanguage.MONGOLIAN)
            showLanguageChanged.value = true
        }
    }
}
