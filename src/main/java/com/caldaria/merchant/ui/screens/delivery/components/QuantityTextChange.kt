package com.caldaria.merchant.ui.screens.delivery.components

import androidx.compose.runtime.MutableState

/**
 * Handles a typed quantity by stepping the quantity up or down
 */
internal fun QuantityTextChange(
    value: String,
    quantity: Int,
    inputQuantity: MutableState<String>,
    onIncrease: () -> Unit,
    onDecrease: () -> Unit
) {
    // Only allow digits
    if (value.all { char -> char.isDigit() }) {
        inputQuantity.value = value
        // Empty text passes the digit check and keeps the quantity. With quantity 3, typing "5"
        // calls onIncrease twice.
        val newValue = value.toIntOrNull() ?: quantity
        if (newValue != quantity) {
            // Trigger onIncrease or onDecrease based on the difference
            val difference = newValue - quantity
            if (difference > 0) {
                repeat(difference) { onIncrease() }
            } else if (difference < 0) {
                repeat(-difference) { onDecrease() }
            }
        }
    }
}
