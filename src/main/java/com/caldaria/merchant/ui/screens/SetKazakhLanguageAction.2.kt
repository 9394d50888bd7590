/*
 * Sets the app language to Kazakh through the given LanguageManager and then sets
 * showLanguageChanged to true.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.caldaria.merchant.utils.AppLanguage
import com.caldaria.merchant.utils.LanguageManager

private class SetKazakhLanguageAction(
    private val languageManager: LanguageManager,
    private val currentLanguage: State<AppLanguage>,
    private val showLanguageChanged: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // When Kazakh is already selected, this does nothing: neither setLanguage nor the flag
        // runs.
        if (currentLanguage.value != AppLanguage.KAZAKH) {
            languageManager.setLanguage(AppLanguage.KAZAKH)
            showLanguageChanged.value = true
        }
    }
}
