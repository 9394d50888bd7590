/*
 * Callable action that flips the remaining/total weight mode and recomputes the shown weight for
 * the selected orders to match it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleRemainingWeightAction(
    private val showRemainingWeight: MutableState<Boolean>,
    private val selectedOrders: MutableState<Set<String>>,
    private val calculatedWeight: MutableState<Pair<Double, String>>
) : () -> Unit {
        override fun invoke() {
            showRemainingWeight.value = !showRemainingWeight.value
            // The flag is flipped first, so this reads the new mode; for example, false becomes
            // true and the remaining weight is computed.
            calculatedWeight.value = if (showRemainingWeight.value) {
                calculateRemainingWeight(selectedOrders)
            } else {
                calculateTotalWeight(selectedOrders)
            }
        }
    }
