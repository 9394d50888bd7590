/*
 * Passes the typed quantity to the receiver callback, then always leaves edit mode.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

private fun ((Int) -> Unit).submitQuantity(quantityInput: MutableState<String>, isEditingQuantity: MutableState<Boolean>) {
    // Empty or non-numeric text becomes 0 and is never passed on.
    val quantity = quantityInput.value.toIntOrNull() ?: 0
    if (quantity > 0) {
        this(quantity)
    }
    isEditingQuantity.value = false
}
