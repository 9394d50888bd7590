/*
 * Lowers the quantity text by one, and never takes it below zero.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class QuantityDecrementAction(
    private val quantity: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // Blank or non-numeric text leaves the field unchanged; "3" becomes "2", while "0" stays
        // "0".
        val current = quantity.value.toIntOrNull() ?: return
        if (current > 0) {
            val prev = (quantity.value.toIntOrNull() ?: 0) - 1
            quantity.value = prev.toString()
        }
        Unit
    }
}
