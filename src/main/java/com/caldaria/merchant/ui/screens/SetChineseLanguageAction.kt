/*
 * Switches the app language to Chinese through LanguageManager and raises showLanguageChanged so
 * the UI can tell the user.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caldaria.merchant.utils.AppLanguage
import com.caldaria.merchant.utils.LanguageManager

internal class SetChineseLanguageAction(
    private val languageManager: LanguageManager,
    private val currentLanguage: State<AppLanguage>,
    private val showLanguageChanged: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Skipped when Chinese is already current, so tapping the selected option neither calls
        // setLanguage again nor shows the change notice.
        if (currentLanguage.value != AppLanguage.CHINESE) {
            languageManager.setLanguage(AppLanguage.CHINESE)
            showLanguageChanged.value = true
        }
    }
}
