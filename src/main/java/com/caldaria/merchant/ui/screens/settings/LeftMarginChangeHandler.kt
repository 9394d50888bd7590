/*
 * Saves a new left margin for Bluetooth printing. It copies the captured settings and passes the
 * value through without clamping.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.util.PrintSettings

private class LeftMarginChangeHandler(
    private val onSave: (PrintSettings) -> Unit,
    private val settings: PrintSettings
) : (Int) -> Unit {
    override fun invoke(leftMargin: Int) {
        onSave(settings.copy(bluetooth = settings.bluetooth.copy(leftMargin = leftMargin)))
    }
}
