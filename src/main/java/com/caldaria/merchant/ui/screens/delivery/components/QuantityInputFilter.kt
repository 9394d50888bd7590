package com.caldaria.merchant.ui.screens.delivery.components

import androidx.compose.runtime.MutableState

/**
 * Accepts the edited quantity text if it is valid
 */
internal fun QuantityInputFilter(value: String, editQuantity: MutableState<String>) {
    // Only allow digits and limit the length
    if (value.isEmpty() || value.all { char -> char.isDigit() }) {
        // For editing, we allow more than max temporarily
        // but enforce it when confirming
        if (value.isEmpty() || value.length <= 5) {
            // Empty text is kept so the field can be cleared. Five digits cap it at 99999, which
            // always fits in an Int. Rejected input keeps the previous text.
            editQuantity.value = value
        }
    }
}
