/*
 * Click handler that switches the app language to Chinese and raises the showLanguageChanged flag.
 * It changes neither when Chinese is already current.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caldaria.merchant.utils.AppLanguage
import com.caldaria.merchant.utils.LanguageManager

internal class ChineseLanguageSelectCallback(
    private val languageManager: LanguageManager,
    private val currentLanguage: State<AppLanguage>,
    private val showLanguageChanged: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // This guard stops repeated taps from calling setLanguage again or raising the flag again.
        if (currentLanguage.value != AppLanguage.CHINESE) {
            languageManager.setLanguage(AppLanguage.CHINESE)
            showLanguageChanged.value = true
        }
    }
}
