/*
 * Turns cancelMultiSelectMode into a no-argument callback; each invoke hands it the held mode flag
 * and selected-order set.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class CancelMultiSelectFromListAction(
    private val isMultiSelectMode: MutableState<Boolean>,
    private val selectedOrders: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        cancelMultiSelectMode(isMultiSelectMode, selectedOrders)
    }
}
