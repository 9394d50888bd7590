package com.caldaria.merchant.ui.screens.delivery.components

import androidx.compose.runtime.MutableState

/**
 * Applies the edited quantity and ends editing
 */
internal fun QuantityConfirmAction(
    quantity: Int,
    maxQuantity: Int,
    onQuantityChange: (Int) -> Unit,
    editQuantity: MutableState<String>,
    isEditingQuantity: MutableState<Boolean>
) {
    // Empty text keeps the current quantity.
    val newQty = editQuantity.value.toIntOrNull() ?: quantity
    // Enforce limits and pass the result to the callback
    val clampedQty = newQty.coerceIn(1, maxQuantity)
    // maxQuantity must be at least 1, or coerceIn throws. With max 10, "0" becomes 1 and "25"
    // becomes 10.
    onQuantityChange(clampedQty)
    isEditingQuantity.value = false
    // The field then shows the applied value.
    editQuantity.value = clampedQty.toString()
}
