/*
 * Stores calculateTotalWeight's result for the selection and opens the weight dialog; empty
 * selections change nothing.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class WeightCalculationAction(
    private val selectedOrders: MutableState<Set<String>>,
    private val showRemainingWeight: MutableState<Boolean>,
    private val calculatedWeight: MutableState<Pair<Double, String>>,
    private val showWeightDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (selectedOrders.value.isNotEmpty()) {
            // Flag cleared and result stored before the dialog flag, so it opens on fresh values.
            showRemainingWeight.value = false
            calculatedWeight.value = calculateTotalWeight(selectedOrders)
            showWeightDialog.value = true
        }
    }
}
