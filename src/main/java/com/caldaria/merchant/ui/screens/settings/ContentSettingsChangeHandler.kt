/*
 * Saves edited print content by replacing the whole content block in a copy of the captured
 * settings and passing it to onSave.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.util.PrintContentSettings
import com.caldaria.merchant.ui.util.PrintSettings

private class ContentSettingsChangeHandler(
    private val onSave: (PrintSettings) -> Unit,
    private val settings: PrintSettings
) : (PrintContentSettings) -> Unit {
    override fun invoke(it: PrintContentSettings) {
        onSave(settings.copy(content = it))
    }
}
