/*
 * Click handler for the auto-print-A4-after-order switch: it stores the new value by passing a
 * copied PrintSettings to savePrintSettings.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.ui.util.PrintSettings

internal class AutoPrintChange(
    private val settings: MutableState<PrintSettings>,
    private val context: Context
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        // The copy leaves every other setting as it is, so only the auto-print flag changes.
        savePrintSettings(context = context, settings = settings, updated = settings.value.copy(autoPrintA4AfterOrder = value))
    }
}
