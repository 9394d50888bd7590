/*
 * Confirm action for the unit manager field: it trims the input, routes it to onEdit or onAdd,
 * then clears both states.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState

private class ConfirmUnitInput(
    private val onAdd: (String) -> Unit,
    private val inputState: MutableState<String>,
    private val editingValueState: MutableState<String?>,
    private val onEdit: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val value = inputState.unitManagerInput().trim()
        val editingValue = editingValueState.editingValue()
        // A non-null editing value selects edit mode, e.g. editing "g" with input " kg " calls
        // onEdit("g", "kg"); a null value passes the trimmed text to onAdd.
        if (editingValue != null) {
            onEdit(editingValue, value)
        } else {
            onAdd(value)
        }
        editingValueState.setEditingValue(null)
        inputState.setUnitManagerInput("")
    }
}
