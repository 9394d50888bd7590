/*
 * Turns an auto-cut toggle into a full save: copies the captured settings, changing only
 * bluetooth.autoCut, and passes them to onSave.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.util.PrintSettings

internal class AutoCutChangeHandler(
    private val onSave: (PrintSettings) -> Unit,
    private val settings: PrintSettings
) : (Boolean) -> Unit {
    override fun invoke(autoCut: Boolean) {
        onSave(settings.copy(bluetooth = settings.bluetooth.copy(autoCut = autoCut)))
    }
}
