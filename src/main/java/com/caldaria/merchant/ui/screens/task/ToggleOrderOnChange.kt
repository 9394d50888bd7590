/*
 * Change handler that adds or removes one order's id in the shared temporary selection set.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.Order

private class ToggleOrderOnChange(
    private val isSelected: Boolean,
    private val order: Order,
    private val tempSelected: MutableState<Set<String>>,
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        // For example, with isSelected true, set {a, b} and order id a, the new value is {b}. With
        // isSelected false, it becomes {a, b} plus the id.
        tempSelected.value = if (isSelected) {
            tempSelected.value - order.id
        } else {
            tempSelected.value + order.id
        }
    }
}
