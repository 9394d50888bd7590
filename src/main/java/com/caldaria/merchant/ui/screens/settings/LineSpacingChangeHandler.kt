/*
 * Saves a new Bluetooth line spacing. It copies the settings captured at construction, not any
 * later ones, and changes only lineSpacing.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.util.PrintSettings

private class LineSpacingChangeHandler(
    private val onSave: (PrintSettings) -> Unit,
    private val settings: PrintSettings
) : (Int) -> Unit {
    override fun invoke(lineSpacing: Int) {
        onSave(settings.copy(bluetooth = settings.bluetooth.copy(lineSpacing = lineSpacing)))
    }
}
