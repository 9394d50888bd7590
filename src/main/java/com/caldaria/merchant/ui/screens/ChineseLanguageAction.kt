/*
 * Switches the app language to Chinese and, when the context is an Activity, recreates it so the
 * screen reloads; it does nothing if Chinese is already current.
 */
package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.State
import com.caldaria.merchant.utils.AppLanguage
import com.caldaria.merchant.utils.LanguageManager

private class ChineseLanguageAction(
    private val languageManager: LanguageManager,
    private val context: Context,
    private val currentLanguage: State<AppLanguage>
) : () -> Unit {
    override fun invoke() {
        if (currentLanguage.value != AppLanguage.CHINESE) {
            languageManager.setLanguage(AppLanguage.CHINESE)
            (context as? Activity)?.recreate()
        }
    }

}
