package com.caldaria.merchant.ui.screens.settings

import android.app.Activity
import android.content.Context
import com.caldaria.merchant.utils.LanguageManager

/**
 * Обновляет конфигурацию локали, затем пересоздаёт Activity, если контекст — Activity.
 */
internal fun restartAppButtonAction(context: Context) {
    // Runs before recreate(). A non-Activity context is only updated, never recreated.
    LanguageManager.updateConfiguration(context)
    (context as? Activity)?.recreate()
}
