/*
 * Toggles one order's id in a shared state set of temporarily selected order ids.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.Order

private class ToggleOrderAction(
    private val isSelected: Boolean,
    private val order: Order,
    private val tempSelected: MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() {
        // The captured isSelected decides the direction. A new set is assigned rather than
        // mutated, so readers of the state see the change.
        tempSelected.value = if (isSelected) {
            tempSelected.value - order.id
        } else {
            tempSelected.value + order.id
        }
    }
}
