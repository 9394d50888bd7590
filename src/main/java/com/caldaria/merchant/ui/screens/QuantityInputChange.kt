/*
 * Filters quantity edits. It accepts only empty or all-digit text, and then clears any shown
 * error.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class QuantityInputChange(
    private val quantity: MutableState<String>,
    private val error: MutableState<String?>
) : Function1<String, Unit> {
    override fun invoke(input: String) {
        // Rejected input such as "-1" or "2a" keeps both the old quantity and the old error.
        if (input.isEmpty() || input.all { it.isDigit() }) {
            quantity.value = input
            error.value = null
        }
        Unit
    }
}
