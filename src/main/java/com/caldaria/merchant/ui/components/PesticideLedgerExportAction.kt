package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.utils.PesticideLedgerPeriod

/**
 * Passes the currently selected period to the export callback.
 */
internal class PesticideLedgerExportAction(
    private val onExport: (PesticideLedgerPeriod) -> Unit,
    private val selectedPeriod: MutableState<PesticideLedgerPeriod>,
) : () -> Unit {
    override fun invoke() {
        // Reads the state on each call, so a period chosen after construction is exported.
        onExport(selectedPeriod.value)
    }
}
