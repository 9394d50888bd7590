/*
 * Saves the open-drawer toggle into bluetooth.openDrawer of a copy of the captured settings, then
 * passes it to onSave.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.util.PrintSettings

private class OpenDrawerChangeHandler(
    private val onSave: (PrintSettings) -> Unit,
    private val settings: PrintSettings
) : (Boolean) -> Unit {
    override fun invoke(openDrawer: Boolean) {
        onSave(settings.copy(bluetooth = settings.bluetooth.copy(openDrawer = openDrawer)))
    }
}
