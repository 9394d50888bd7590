/*
 * Resets the shared selection to null. Calling it when nothing is selected is harmless, because
 * the state simply stays null.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.LegacyPurchaseDocument

internal class LegacyPurchaseDialogSelectionClear(
    private val selectedState: MutableState<LegacyPurchaseDocument?>,
) : () -> Unit {
    override fun invoke() {
        selectedState.value = null
    }
}
