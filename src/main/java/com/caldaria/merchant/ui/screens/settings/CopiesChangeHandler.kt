/*
 * Saves a new copy count by copying the captured settings with only bluetooth.copies changed. No
 * range check happens here.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.util.PrintSettings

internal class CopiesChangeHandler(
    private val onSave: (PrintSettings) -> Unit,
    private val settings: PrintSettings
) : (Int) -> Unit {
    override fun invoke(copies: Int) {
        onSave(settings.copy(bluetooth = settings.bluetooth.copy(copies = copies)))
    }
}
