/*
 * Switches a quantity into edit mode and fills the input field with the receiver's current value
 * as text.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

private fun Int.beginQuantityEdit(isEditingQuantity: MutableState<Boolean>, quantityInput: MutableState<String>) {
    isEditingQuantity.value = true
    quantityInput.value = toString()
}
