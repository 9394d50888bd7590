/*
 * Saves a new Bluetooth font size into a copy of the captured settings. The value passes through
 * unchecked.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.util.PrintSettings

private class FontSizeChangeHandler(
    private val onSave: (PrintSettings) -> Unit,
    private val settings: PrintSettings
) : (Int) -> Unit {
    override fun invoke(fontSize: Int) {
        onSave(settings.copy(bluetooth = settings.bluetooth.copy(fontSize = fontSize)))
    }
}
