/*
 * Focus callback for a quantity field that records focus in shared state and repairs bad text when
 * the field loses focus.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class QuantityFocusListener
	(
private val quantity: Int,
    private val isQuantityFocused: MutableState<Boolean>,
    private val quantityInput: MutableState<String>
) :
    (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        setQuantityFocused(isQuantityFocused, focusState.isFocused)
        if (focusState.isFocused.not()) {
            val input = quantityInputOf(quantityInput).toIntOrNull()
            // Null covers empty and non-numeric text. The text is reset to quantity when the value
            // is not a positive integer, for example "0" or "-3", and no change callback runs.
            if (input == null || input <= 0) {
                setQuantityInput(quantityInput, quantity.toString())
            }
        }
    }
}
