package com.caldaria.merchant.utils

import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

/**
 * Names the language the app is shown in, for texts that pick their wording by language.
 */
object LocalizationManager {
    /**
     * The AppLanguage code of the app's locale ("zh", "ug", "mn" or "kk"); any other language
     * counts as Chinese, as in LanguageManager.
     */
    fun getCurrentLanguageName(): String {
        val tag = AppCompatDelegate.getApplicationLocales().takeIf { !it.isEmpty }?.get(0)?.language
            ?: Locale.getDefault().language
        return AppLanguage.fromCode(tag).code
    }
}
