/*
 * Removes the stored electronic seal via PrintSettingsRepository. It then replaces the shared
 * settings state with the settings that call returns, so the screen shows the removal.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.ui.util.PrintSettings
import com.caldaria.merchant.ui.util.PrintSettingsRepository

private class RemoveSealClick(private val context: Context, private val settings: MutableState<PrintSettings>) : Function0<Unit> {
    override fun invoke() {
        settings.value = PrintSettingsRepository.removeElectronicSeal(context = context)
    }
}
