/*
 * A no-argument handler that clears the unit dropdown's expanded flag and then sets the flag that
 * shows the unit manager.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState

internal class ClosePickerAndOpenManager(
    private val expandedUnitState: MutableState<Boolean>,
    private val showUnitManagerState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expandedUnitState.setExpandedUnit(false)
        showUnitManagerState.setShowUnitManager(true)
    }
}
