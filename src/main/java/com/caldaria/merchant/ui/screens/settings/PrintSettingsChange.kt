/*
 * Generic callback that saves any edited PrintSettings through savePrintSettings, passing the
 * shared settings state together with the new value.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.ui.util.PrintSettings

internal class PrintSettingsChange(
    private val context: Context,
    private val settings: MutableState<PrintSettings>
) : Function1<PrintSettings, Unit> {
    override fun invoke(updated: PrintSettings) {
        savePrintSettings(context = context, settings = settings, updated = updated)
    }
}
