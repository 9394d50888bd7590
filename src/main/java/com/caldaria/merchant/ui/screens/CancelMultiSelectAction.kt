/*
 * Wraps cancelMultiSelectMode as a no-argument callback, passing it the stored mode flag and
 * selection state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class CancelMultiSelectAction(
    private val isMultiSelectMode: MutableState<Boolean>,
    private val selectedOrders: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        cancelMultiSelectMode(isMultiSelectMode, selectedOrders)
    }
}
